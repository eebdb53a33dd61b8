/*
 * Instruments one method so that, when it is a data-source connection getter, RootTracer is called
 * when the method starts, before each normal return, and when it throws. The constructor decides
 * once, from the method name and descriptor, whether the method qualifies. visitCode and
 * onMethodEnter emit the begin call, and onMethodExit emits the end sequence. visitMaxs then
 * closes the method with a catch-all handler that reuses the same onFinally sequence and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class ConnectionPoolMethodAdviceAdapter extends
		AdviceAdapter
{

	private String methodName;
	private String className;
	private String description;
	/**
	 * Set only when both name and descriptor match one of the six constants, e.g. getConnection
	 * with "()Ljava/sql/Connection;". Every emitted tracer call is guarded by it; other methods
	 * still get the rethrowing handler, but nothing else.
	 */
	private boolean isConnectMethod;
	private static final String INTERFACE_DATASOURCE_GETCONNECT_METHOD1_DESC = "()Ljava/sql/Connection;";
	private static final String INTERFACE_DATASOURCE_GETCONNECT_METHOD2_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;";
	private static final String INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD1_DESC = "()Ljava/sql/PooledConnection;";
	private static final String INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD2_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/PooledConnection;";
	private static final String INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD1_DESC = "()Ljava/sql/XAConnection;";
	private static final String INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD2_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/XAConnection;";

	/**
	 * Start of the range covered by the catch-all handler. It is placed after the entry advice, so
	 * an exception from jdbcConnectionMethodBegin is not caught here.
	 */
	Label startFinally = new Label();

	public ConnectionPoolMethodAdviceAdapter(int access, MethodVisitor mv,
			String methodName, String description, String className)
	{
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.isConnectMethod = false;
		if(this.methodName.equals("getXAConnection"))
		{
			if (this.description.equals(INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD1_DESC)
					|| this.description .equals(INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD2_DESC))
			{
				isConnectMethod = true;
			}
		}else if(this.methodName.equals("getConnection"))
		{
			if (this.description.equals(INTERFACE_DATASOURCE_GETCONNECT_METHOD1_DESC)
					|| this.description
							.equals(INTERFACE_DATASOURCE_GETCONNECT_METHOD2_DESC))
			{
				isConnectMethod = true;
			}
		}else if(this.methodName.equals("getPooledConnection"))
		{
			if (this.description .equals(INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD1_DESC) 
					|| this.description
							.equals(INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD2_DESC))
			{
				isConnectMethod = true;
			}
		}
		if (PropsManager.jtmDebugEnabled)
			JTMLog.debugLogger.info("[JDBC-ConnectionPool MethodAdviceAdapter] :"+className+" \t "+ methodName + " \t  "+ description);
	}

	@Override
	public void visitCode()
	{
		super.visitCode();
		// Emitted after super.visitCode, which for non-constructor methods has already produced
		// the begin call through onMethodEnter.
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
					"com/eg/agent/trace/RootTracer", "jdbcConnectionMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		}
	}

	@Override
	protected void onMethodExit(int opcode)
	{
		// Explicit throws are left to the catch-all handler, which already runs the end sequence;
		// handling them here too would report the exit twice.
		if(opcode!=Opcodes.ATHROW)
			onFinally(opcode);
	}
	
	@Override
	public void visitMaxs(int maxStack, int maxLocals)
	{
		Label endFinally = new Label();
		// A null type catches every Throwable thrown between startFinally and the handler, which
		// starts with only the thrown object on the stack.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		// Written to mv directly, so AdviceAdapter does not treat this rethrow as another exit and
		// run onMethodExit for it.
		mv.visitInsn(ATHROW);
		// The handler pushes up to five values: the exception, its copy and three strings. The
		// extra room is added on top of the method's own maximum.
		mv.visitMaxs(maxStack+4, maxLocals);
	}
	
	private void onFinally(int opcode)
	{
		if (isConnectMethod)
		{
			if(opcode==ATHROW)
			{
				// One copy of the exception goes to recordSQLException; the other stays on the
				// stack for the rethrow.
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
			// Pushes the exit opcode as an int, e.g. ARETURN on a normal return or ATHROW from the
			// handler.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"jdbcConnectionMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		}
	}

}
