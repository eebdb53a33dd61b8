/*
 * Weaves RootTracer calls into a servlet filter's doFilter(ServletRequest, ServletResponse,
 * FilterChain) method and, when POJO tracking is on, into every other method of the class.
 * doFilter gets doFilterMethodBegin with the request on entry and doFilterMethodEnd at each exit.
 * Other methods get pojoMethodBegin, whose boolean is kept in okFlag and handed to pojoMethodEnd.
 * The exit advice runs before each normal return and in a catch-all handler that visitMaxs
 * appends, which records the exception and rethrows it.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgServletFilterMethodAdviceAdapter extends AdviceAdapter {
	private boolean doFilterMethodMatch;
	private String methodName;
	private String className;
	private String description;
	private static final String INTERFACE_FILTER_DOFILTER_METHOD_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
	/**
	 * Only the POJO path writes and reads this local.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	Label startFinally = new Label();

	public EgServletFilterMethodAdviceAdapter(final int access, final MethodVisitor mv, final String methodName,
			final String description, String className) {
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;

		if (this.methodName.equals("doFilter") && this.description.equals(INTERFACE_FILTER_DOFILTER_METHOD_DESC)) {
			doFilterMethodMatch = true;
		} else {
			doFilterMethodMatch = false;
		}
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(" [ServletFilter MethodAdviceAdapter] :").append(className)
					.append(" \t ").append(methodName).append(" \t  ").append(description).toString());
		}
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// Marks the start of the guarded range, which for ordinary methods follows the entry
		// advice emitted in super.visitCode.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {

		if (this.doFilterMethodMatch) {
			// Slot 1 is the ServletRequest argument of doFilter.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "doFilterMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		} else if (PropsManager.isPojoTrack()) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Thrown exits are handled only by the handler from visitMaxs, which avoids a second end
		// call.
		if (opcode != ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		final Label endFinally = new Label();
		// The null-typed handler spans the body, catches any Throwable, runs onFinally with ATHROW
		// and then rethrows.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(final int opcode) {
		if (this.doFilterMethodMatch) {
			if (opcode == Opcodes.ATHROW) {
				// DUP leaves the exception on the stack for the final rethrow.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"recordEntryPointException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "doFilterMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		}

		else if (PropsManager.isPojoTrack()) {
			// This branch must get the same isPojoTrack result as onMethodEnter, because
			// pojoMethodEnd reads the okFlag that only that entry path stores.
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}

			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// The opcode, passed as an int, tells the tracer whether the exit was a return or a
			// throw.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
		}
	}

}
