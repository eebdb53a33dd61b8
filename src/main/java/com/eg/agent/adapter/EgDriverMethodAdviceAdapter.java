/*
 * Instruments a JDBC driver's connect(String, Properties) method, which returns a Connection,
 * using the same begin, end and rethrowing-handler scheme as the connection-pool adapter. The
 * constructor sets isConnectMethod; onMethodEnter, onMethodExit and the handler built in visitMaxs
 * emit tracer calls only when it is true.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgDriverMethodAdviceAdapter extends AdviceAdapter
{

	private String methodName;
	private String className;
	private String description;
	private boolean isConnectMethod;
	private static final String INTERFACE_DRIVER_CONNECT_METHOD_DESC = "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;";

	Label startFinally = new Label();

	public EgDriverMethodAdviceAdapter(int access, MethodVisitor mv,
			String methodName, String description, String className)
	{
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.isConnectMethod = false;
		// Both the name and the full descriptor must match, so an overload such as connect with
		// other parameters is left untraced.
		if(methodName.equals("connect"))
			if (description.equals(INTERFACE_DRIVER_CONNECT_METHOD_DESC))
			{
				isConnectMethod = true;
			}
		if (PropsManager.jtmDebugEnabled)
			JTMLog.debugLogger.info("[JDBC-Driver MethodAdviceAdapter] :"+className+" \t "+ methodName + " \t  "+ description);
	}

	@Override
	public void visitCode()
	{
		super.visitCode();
		// Starts the handler's range after the begin call emitted by super.visitCode.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter()
	{
		if (isConnectMethod)
		{
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"jdbcConnectionMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		}
	}

	@Override
	protected void onMethodExit(int opcode)
	{
		// Throws are handled by the catch-all handler instead, so the end call is emitted once per
		// exit.
		if(opcode!=Opcodes.ATHROW)
			onFinally(opcode);
	}
	
	@Override
	public void visitMaxs(int maxStack, int maxLocals)
	{
		Label endFinally = new Label();
		// A null type makes this a catch-all handler whose range ends where the handler code
		// begins.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		// Extra stack room for the handler's exception, its duplicate and three string constants.
		mv.visitMaxs(maxStack+4, maxLocals);
	}
	
	private void onFinally(int opcode)
	{
		if (isConnectMethod)
		{
			if(opcode==ATHROW)
			{
				// Keeps a copy of the exception on the stack for the ATHROW that follows onFinally
				// in visitMaxs.
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"recordSQLException","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			// Exit opcode pushed as an int, e.g. ARETURN for a returned connection or ATHROW from
			// the handler.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"jdbcConnectionMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		}
	}

}
