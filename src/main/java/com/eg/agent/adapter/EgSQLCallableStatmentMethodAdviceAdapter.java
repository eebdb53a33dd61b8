/*
 * Weaves tracing calls into the bytecode of statement methods such as execute, executeUpdate,
 * executeQuery, addBatch, executeBatch, getResultSet, close and cancel. The constructor matches
 * the method's name and descriptor once and sets one category flag. Later ASM callbacks read that
 * flag to pick which static RootTracer calls they emit. A begin call goes in at method entry, with
 * its boolean result kept in a new local for some categories. An end call goes in before each
 * normal return. A catch-all handler appended in visitMaxs reports the exception and makes the end
 * call before rethrowing.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgSQLCallableStatmentMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String className;
	private String description;
	/**
	 * At most one of these three flags ends up true, because the constructor tests name and
	 * descriptor in a single else-if chain. Methods that match nothing leave all three false, so
	 * no tracer calls are emitted for them, though visitMaxs still adds the rethrowing handler.
	 */
	private boolean isJdbc = false;
	private boolean isSQL = false;
	private boolean isSQLParameter = false;

	/**
	 * Allocated with newLocal so it gets a fresh slot beyond the method's own locals; it holds the
	 * begin call's boolean result, which the end call for isSQL and isSQLParameter reads back. It
	 * is allocated for every visited method.
	 */
	private int okFlag = this.newLocal(Type.BOOLEAN_TYPE);

	/**
	 * Descriptors are compared exactly, together with the method name. For example, execute with
	 * (Ljava/lang/String;I)Z sets isSQLParameter, while execute with ()Z sets isSQL. Several
	 * constants share the value ()V and are told apart only by the name they are paired with.
	 */
	private static final String INTERFACE_STATMENT_CANCEL_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_CLOSE_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC = "()[I";
	private static final String INTERFACE_STATMENT_EXECUTE0_METHOD_DESC = "()Z";
	private static final String INTERFACE_STATMENT_EXECUTE1_METHOD_DESC = "(Ljava/lang/String;)Z";
	private static final String INTERFACE_STATMENT_EXECUTE2_METHOD_DESC = "(Ljava/lang/String;I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE3_METHOD_DESC = "(Ljava/lang/String;[I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";

	private static final String INTERFACE_STATMENT_EXECUTEUPDATE0_METHOD_DESC = "()I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC = "(Ljava/lang/String;)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC = "(Ljava/lang/String;I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC = "(Ljava/lang/String;[I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";

	private static final String INTERFACE_STATMENT_EXECUTEQUERY1_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";

	private static final String INTERFACE_STATMENT_ADDBATCH1_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC = "(Ljava/lang/String;)V";

	public EgSQLCallableStatmentMethodAdviceAdapter(int access,
			MethodVisitor mv, String methodName, String description,
			String className) {
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.isJdbc = false;
		this.isSQL = false;
		this.isSQLParameter = false;

		// The first matching branch wins. For example, executeQuery with
		// (Ljava/lang/String;)Ljava/sql/ResultSet; sets isSQLParameter. An execute overload whose
		// descriptor is not listed sets nothing.
		if (this.methodName.equals("close")
				&& this.description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("cancel")
				&& this.description
						.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("getResultSet")
				&& this.description
						.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("executeBatch")
				&& this.description
						.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("execute")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTE0_METHOD_DESC)) {
				this.isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTE1_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTE2_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTE3_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTE4_METHOD_DESC)) {
				this.isSQLParameter = true;
			}
		} else if (this.methodName.equals("executeUpdate")) {
			if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEUPDATE0_METHOD_DESC)) {
				this.isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC)) {
				this.isSQLParameter = true;
			}
		} else if (this.methodName.equals("executeQuery")) {
			if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEQUERY1_METHOD_DESC)) {
				this.isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC)) {
				this.isSQLParameter = true;
			}
		} else if (this.methodName.equals("addBatch")) {
			if (this.description
					.equals(INTERFACE_STATMENT_ADDBATCH1_METHOD_DESC)) {
				this.isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC)) {
				this.isSQLParameter = true;
			}
		}
		// Logs every visited method, whether or not it matched a category, but only when debug
		// output is on.
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(
					"[SQL-Callable Statment MethodAdviceAdapter] :")
					.append(className).append(" \t ").append(methodName)
					.append(" \t  ").append(description).toString());
		}
	}

	/**
	 * Marks the start of the range that the catch-all handler built in visitMaxs protects.
	 */
	Label startFinally = new Label();

	public void visitCode() {
		super.visitCode();
		// The label is placed after super.visitCode, and AdviceAdapter emits onMethodEnter code
		// from there for methods other than constructors. The begin tracer call therefore lies
		// outside the protected range, while the original body and the end calls emitted before
		// returns lie inside it.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {

		if (isSQL) {
			// boolean ok=false;
			// ok = com.eg.agent.trace.RootTracer.jtdsCallableOrPreparedStatmentMethodBegin(this, ...);
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// Pushes this, then three constant strings, matching the
			// (Object,String,String,String)Z descriptor of the begin call.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"jtdsCallableOrPreparedStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (isSQLParameter) {
			// boolean ok=false;
			// ok = com.eg.agent.trace.RootTracer.jtdsStatmentMethodBegin(this, sql, ...);
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Slot 1 is the first declared argument, since slot 0 is this; in every descriptor
			// that sets isSQLParameter, that argument is the SQL String.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"jtdsStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (isJdbc) {
			// com.eg.agent.trace.RootTracer.jdbcStatmentMethodBegin(this, ...);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"jdbcStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		}

	}

	@Override
	protected void onMethodExit(int opcode) {
		// AdviceAdapter calls this before each return and each athrow in the body. Throws are
		// skipped here so that exceptions reach the catch-all handler and get exactly one end call
		// there.
		if (opcode == Opcodes.ATHROW) {
			// exit by throw: handled by the catch-all handler added in visitMaxs
		} else {
			// normal exit

			onFinally(opcode);
		}

	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {

		// Runs after all original code has been visited, so the handler sits at the end of the
		// method. A null catch type covers any Throwable thrown between startFinally and
		// endFinally. The handler starts with the exception on the stack, emits onFinally(ATHROW),
		// and then rethrows the same exception.
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		// Adds room on the operand stack for the tracer arguments pushed on top of existing
		// values.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode) {
		if (isSQL || isJdbc || isSQLParameter) {
			if (opcode == Opcodes.ATHROW) {
				// com.eg.agent.trace.RootTracer.recordSQLException(exception, ...);
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}
			if (isSQL) {
				// com.eg.agent.trace.RootTracer.jtdsCallableOrPreparedStatmentMethodEnd(...);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				// Passes the begin call's result along with the exit opcode. For example, a normal
				// return from execute()Z passes IRETURN, while the handler passes ATHROW.
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"jtdsCallableOrPreparedStatmentMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
			} else if (isSQLParameter) {
				// com.eg.agent.trace.RootTracer.jtdsStatmentMethodEnd(...);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"jtdsStatmentMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
			} else if (isJdbc) {
				// com.eg.agent.trace.RootTracer.jdbcStatmentMethodEnd(...);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"jdbcStatmentMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
			}
		}
	}
}
