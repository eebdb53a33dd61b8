/*
 * Instruments JavaMail send methods so that RootTracer records the start of each send, its end and
 * any exception. The constructor sets isSendMethod when the method name and descriptor match.
 * onMethodEnter passes the receiver to mailMethodBegin. onFinally emits mailMethodEnd before each
 * return and in the catch-all handler that visitMaxs appends before rethrowing.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgMAILMethodAdviceAdapter extends AdviceAdapter
{

	private String methodName;
	private String className;
	private String description;
	private static final String MAIL_SEND_METHOD1_DESC = "(Ljavax/mail/Message;)V";
	/**
	 * This descriptor is the same string as MAIL_SENDMESSAGE_METHOD_DESC, so send and sendMessage
	 * both match the (Message, Address[]) form.
	 */
	private static final String MAIL_SEND_METHOD2_DESC = "(Ljavax/mail/Message;[Ljavax/mail/Address;)V";
	private static final String MAIL_SENDMESSAGE_METHOD_DESC = "(Ljavax/mail/Message;[Ljavax/mail/Address;)V";
	private boolean isSendMethod;

	Label startFinally = new Label();

	public EgMAILMethodAdviceAdapter(int access, MethodVisitor mv,
			String methodName, String description, String className)
	{
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		isSendMethod = false;
		// Only send(Message), send(Message, Address[]) and sendMessage(Message, Address[]) with a
		// void return qualify; any other overload is left untraced.
		if(methodName.equals("send"))
		{
			if (description.equals(MAIL_SEND_METHOD1_DESC)
					|| description.equals(MAIL_SEND_METHOD2_DESC))
			{
				isSendMethod = true;
			}
		}else if(methodName.equals("sendMessage"))
		{
			if (description.equals(MAIL_SENDMESSAGE_METHOD_DESC))
			{
				isSendMethod = true;
			}
		}
		if (PropsManager.jtmDebugEnabled)
			JTMLog.debugLogger.info(" [Java-MAIL MethodAdviceAdapter] :"+className+" \t "+ methodName + " \t  "+ description);
	}

	@Override
	public void visitCode()
	{
		super.visitCode();
		// Placed after the entry advice that super.visitCode emits, so mailMethodBegin lies
		// outside the handler's range.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter()
	{
		if (isSendMethod)
		{
			// Passes this from slot 0 as the Object argument of mailMethodBegin.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"mailMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		}
	}

	@Override
	protected void onMethodExit(int opcode)
	{
		// Thrown exits are left to the catch-all handler, so each exit triggers the end call only
		// once.
		if(opcode!=Opcodes.ATHROW)
			onFinally(opcode);
	}
	
	@Override
	public void visitMaxs(int maxStack, int maxLocals)
	{
		Label endFinally = new Label();
		// A null type makes the handler catch any Throwable from startFinally up to the handler
		// itself.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		// Written to mv directly, so AdviceAdapter does not call onMethodExit for this rethrow.
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack, maxLocals);
	}
	
	private void onFinally(int opcode)
	{
		if (isSendMethod)
		{
			if(opcode==ATHROW)
			{
				// One copy of the exception goes to recordPOJOException, and the other is rethrown
				// afterwards.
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
			// Exit opcode as an int, e.g. RETURN for these void methods or ATHROW from the
			// handler.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"mailMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		}
	}

}
