/*
 * Instruments a JSP class method in one of two modes, chosen when the adapter is created. When
 * isService is true, the method is reported as an entry point through the jspService calls, and
 * its first argument is passed to the begin call. Otherwise, and only when POJO tracking is on, it
 * is traced as a plain method: pojoMethodBegin returns a boolean that is kept in a local and
 * handed back to pojoMethodEnd. Normal returns and the catch-all handler added in visitMaxs both
 * run onFinally, which picks the matching branch.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgJSPMethodAdviceAdapter extends AdviceAdapter
{

	private String methodName;
	private String className;
	private String description;
	private boolean isService;
	
	/**
	 * This field initializer runs after the super constructor, so newLocal can allocate a slot
	 * beyond the method's arguments. The slot is used only on the POJO path.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	Label startFinally = new Label();

	public EgJSPMethodAdviceAdapter(int access, MethodVisitor mv,
			String methodName, String description, String className, boolean isService)
	{
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.isService = isService;
		if (PropsManager.jtmDebugEnabled)
			JTMLog.debugLogger.info(" [JSP MethodAdviceAdapter] :"+className+" \t "+ methodName + " \t  "+ description+"  "+isService);
	}

	@Override
	public void visitCode()
	{
		super.visitCode();
		// The label follows the entry advice, so when the handler later loads okFlag, the slot has
		// already been stored.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter()
	{
		if (isService)
		{
			// Slot 1 is the first argument of the instance method being rewritten. It is passed as
			// the Object argument of jspServiceMethodBegin.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "jspServiceMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		} else if (PropsManager.isPojoTrack())
		{
			// Gives okFlag a false value before the begin call, whose boolean result then replaces
			// it.
			mv.visitInsn(ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "pojoMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
	}

	@Override
	protected void onMethodExit(int opcode)
	{
		// Throws are reported once, by the catch-all handler, rather than at each ATHROW.
		if (opcode != Opcodes.ATHROW)
			onFinally(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals)
	{
		Label endFinally = new Label();
		// A null type catches every Throwable between startFinally and the handler start.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		// Room for the handler's exception, its duplicate and three strings, or for the five
		// values of the pojoMethodEnd call.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode)
	{
		if (isService)
		{
			if (opcode == ATHROW)
			{
				// The duplicated exception is consumed by the record call; the original stays for
				// the rethrow in visitMaxs.
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"recordEntryPointException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "jspServiceMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		} else if (PropsManager.isPojoTrack())
		{
			if (opcode == ATHROW)
			{
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			// Returns the flag that pojoMethodBegin produced, so the end call receives the result
			// of the begin call.
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "pojoMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
		}
	}

}
