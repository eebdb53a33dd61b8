/*
 * Wraps ordinary methods with RootTracer calls for POJO tracing. The constructors decide from the
 * class name whether the class is traced. onMethodEnter can still disqualify the method by its
 * name before it emits pojoMethodBegin. The resulting isValid then governs both the end call at
 * each normal return and the catch-all handler added in visitMaxs, with okFlag passing the begin
 * result to pojoMethodEnd.
 */
package com.eg.agent.adapter;

import com.eg.agent.EgClassFileTransformer;
import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

import java.util.Hashtable;

public class EgPojoMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;

	private String className;

	private String description;

	private boolean excludeCheckFlag = false;

	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	Label startFinally = new Label();

	/**
	 * Method names that are never traced; get returns null for any other name, which stays
	 * eligible.
	 */
	private static Hashtable excludeMethods = new Hashtable();

	private static final String yesString = "Yes";

	private boolean isValid;

	static {
		excludeMethods.put("<clinit>", yesString);
		excludeMethods.put("<init>", yesString);
	}

	public EgPojoMethodAdviceAdapter(int access, MethodVisitor mv, String name,
			String desc, String cname) {
		super(mv, access, name, desc);
		this.className = cname;
		this.methodName = name;
		this.description = desc;

		this.excludeCheckFlag = true;

		isValid = true;

		if (excludeCheckFlag) {
			for (int k = 0; k < EgClassFileTransformer.excludePojoList.size(); k++) {
				String pojoString = EgClassFileTransformer.excludePojoList
						.get(k);
				// Plain prefix test on the slash-separated class name; the first hit ends the
				// scan.
				if (className.startsWith(pojoString)) {
					isValid = false;
					break;
				}
			}
		}

		// Classes under javax/jms/ are traced even when an exclusion prefix such as javax/ matched
		// them.
		if (className.startsWith("javax/jms/")) {
			isValid = true;
		}

		if (isValid) {

			if (PropsManager.jtmDebugEnabled) {
				JTMLog.debugLogger.info(" [POJO MethodAdviceAdapter] :"
						+ this.className + " \t " + this.methodName + " \t  "
						+ this.description);
			}
		}
	}

	public EgPojoMethodAdviceAdapter(int access, MethodVisitor mv, String name,
			String desc, String cname, boolean excludeCheck) {
		super(mv, access, name, desc);
		this.className = cname;
		this.methodName = name;
		this.description = desc;
		this.excludeCheckFlag = excludeCheck;
		isValid = true;

		if (excludeCheckFlag) {
			for (int k = 0; k < EgClassFileTransformer.excludePojoList.size(); k++) {
				String pojoString = EgClassFileTransformer.excludePojoList
						.get(k);
				if (className.startsWith(pojoString)) {
					isValid = false;
					break;
				}
			}
		}

		if (className.startsWith("javax/jms/")) {
			isValid = true;
		}

		if (isValid) {

			if (PropsManager.jtmDebugEnabled) {
				JTMLog.debugLogger.info(" [POJO MethodAdviceAdapter] :"
						+ this.className + " \t " + this.methodName + " \t  "
						+ this.description);
			}
		}
	}

	/**
	 * Marks the start of the region guarded by the catch-all handler added in visitMaxs. Only
	 * advised methods get the handler, so it never covers a constructor's call of super().
	 */
	@Override
	public void visitCode() {
		super.visitCode();
		this.mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		// Rejects names with a $ after the first character, e.g. access$000 where indexOf gives 6;
		// a name starting with $ gives 0 and is still traced.
		if (methodName.indexOf("$") > 0) {
			isValid = false;
		} else {
			// isValid becomes final only here, and onMethodExit and visitMaxs read it afterwards,
			// so an excluded name such as <clinit> also gets no end call.
			String yesStr = (String) excludeMethods.get(methodName);
			if (yesStr != null) {
				if (yesStr.equals(yesString)) {
					isValid = false;
				}
			}
		}

		if (isValid) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			// No instance reference is pushed, so the same begin call works for static and
			// instance methods.
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);

			mv
					.visitMethodInsn(
							Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer",
							"pojoMethodBegin",
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");

			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}

	}

	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// Unadvised methods keep their code apart from the startFinally label, and their stack
		// limit passes through unchanged.
		if (isValid) {
			Label endFinally = new Label();
			mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			onFinally(ATHROW);
			mv.visitInsn(ATHROW);
		}
		mv.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(int opcode) {
		if (isValid) {

			if (opcode == ATHROW) {
				// Duplicates the caught exception so that recordPOJOException takes one copy and
				// the final ATHROW the other.
				mv.visitInsn(Opcodes.DUP);

				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);

				mv
						.visitMethodInsn(
								Opcodes.INVOKESTATIC,
								"com/eg/agent/trace/RootTracer",
								"recordPOJOException",
								"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");

			}

			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// The exit opcode, e.g. IRETURN on a normal return or ATHROW from the handler, tells
			// pojoMethodEnd how the method ended.
			mv.visitLdcInsn(opcode);

			mv
					.visitMethodInsn(
							Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer",
							"pojoMethodEnd",
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
		}

	}
}
