/*
 * Instruments a no-argument, void connect method so that RootTracer sees the start, the end and
 * any exception. The constructor sets isHttpConnMethod from the name and descriptor. onMethodEnter
 * passes the receiver to httpUrlConnMethodBegin. Every return and the catch-all handler added in
 * visitMaxs go through onFinally, which reports a thrown object through recordPOJOException before
 * the end call.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgHTTPMethodAdviceAdapter extends AdviceAdapter
{

	private String methodName;
	private String className;
	private String description;
	private static final String HTTP_CONNECT_METHOD_DESC = "()V";
	private boolean isHttpConnMethod;

	Label startFinally = new Label();

	public EgHTTPMethodAdviceAdapter(int access, MethodVisitor mv,
			String methodName, String description, String className)
	{
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		isHttpConnMethod = false;
		// Only connect with descriptor "()V" qualifies; any overload that takes arguments is
		// skipped.
		if(methodName.equals("connect"))
			if (description.equals(HTTP_CONNECT_METHOD_DESC))
			{
				isHttpConnMethod = true;
			}
		
		if (PropsManager.jtmDebugEnabled)
			JTMLog.debugLogger.info(" [HTTP Connection MethodAdviceAdapter] :"+className+" \t "+ methodName + " \t  "+ description);
	}

	@Override
	public void visitCode()
	{
		super.visitCode();
		// Entry advice is already emitted by super.visitCode, so the handler range begins after
		// it.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter()
	{
		if (isHttpConnMethod)
		{
			// Slot 0 holds this for the instance method being rewritten; it becomes the Object
			// argument of httpUrlConnMethodBegin.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"httpUrlConnMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		}
	}

	@Override
	protected void onMethodExit(int opcode)
	{
		// ATHROW exits are covered by the handler, so they are skipped here to avoid a second end
		// call.
		if(opcode!=Opcodes.ATHROW)
			onFinally(opcode);
	}
	
	@Override
	public void visitMaxs(int maxStack, int maxLocals)
	{
		Label endFinally = new Label();
		// The handler catches any Throwable from startFinally up to its own start, then rethrows
		// it after reporting.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack+4, maxLocals);
	}
	
	private void onFinally(int opcode)
	{
		if (isHttpConnMethod)
		{
			if(opcode==ATHROW)
			{
				// Leaves a copy of the exception for the rethrow after recordPOJOException
				// consumes the other.
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"recordPOJOException","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			// Exit opcode as an int: a return opcode on a normal exit, or ATHROW from the handler.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"httpUrlConnMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		}
	}

}
