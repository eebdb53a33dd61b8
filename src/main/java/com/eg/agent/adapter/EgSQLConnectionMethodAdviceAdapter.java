/*
 * Weaves tracing calls into connection methods: commit, close, both rollback overloads, and the
 * listed prepareCall and prepareStatement overloads. The constructor sets a category flag from
 * name plus exact descriptor. onMethodEnter emits a RootTracer begin call for that category, and
 * onFinally emits the matching end call. onFinally runs before each normal return and again inside
 * a catch-all handler that visitMaxs appends. In that handler, the exception is recorded first and
 * then rethrown. For prepare methods, the end call also receives the value on top of the stack and
 * the SQL argument.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgSQLConnectionMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String className;
	private String description;
	/**
	 * Of these flags, at most one ends up true, since the constructor checks them in one else-if
	 * chain.
	 */
	private boolean isCommit;
	private boolean isClose;
	private boolean isRollback;
	private boolean isPrepareCall = false;
	private boolean isPreparedStatment = false;

	private static final String INTERFACE_CONNECTION_COMMIT_METHOD_DESC = "()V";
	private static final String INTERFACE_CONNECTION_CLOSE_METHOD_DESC = "()V";
	private static final String INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC = "()V";
	private static final String INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC = "(Ljava/sql/Savepoint;)V";

	/**
	 * Each prepare descriptor takes a String first, which onFinally reads from slot 1 as the SQL
	 * text.
	 */
	private static final String INTERFACE_CONNECTION_PREPARED_STAT1_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT2_METHOD_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT3_METHOD_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT4_METHOD_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT5_METHOD_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT6_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

	private static final String INTERFACE_CONNECTION_PREPARE_CALL1_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";
	private static final String INTERFACE_CONNECTION_PREPARE_CALL2_METHOD_DESC = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";
	private static final String INTERFACE_CONNECTION_PREPARE_CALL3_METHOD_DESC = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";

	public EgSQLConnectionMethodAdviceAdapter(int access, MethodVisitor mv,
			String methodName, String description, String className) {
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.isClose = false;
		this.isCommit = false;
		this.isRollback = false;

		// Matching needs name and descriptor together. For example, prepareStatement with
		// (Ljava/lang/String;[I) sets isPreparedStatment, while prepareCall with
		// (Ljava/lang/String;I) matches none of the three prepareCall descriptors and sets no
		// flag.
		if (this.methodName.equals("commit")
				&& this.description
						.equals(INTERFACE_CONNECTION_COMMIT_METHOD_DESC)) {
			this.isCommit = true;
		} else if (this.methodName.equals("close")
				&& this.description
						.equals(INTERFACE_CONNECTION_CLOSE_METHOD_DESC)) {
			this.isClose = true;
		} else if (methodName.equals("rollback")) {
			if (this.description
					.equals(INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC)) {
				this.isRollback = true;
			}
		} else if (methodName.equals("prepareCall")) {
			if (this.description
					.equals(INTERFACE_CONNECTION_PREPARE_CALL1_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_CONNECTION_PREPARE_CALL2_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_CONNECTION_PREPARE_CALL3_METHOD_DESC)) {
				this.isPrepareCall = true;
			}
		} else if (methodName.equals("prepareStatement")) {
			if (this.description
					.equals(INTERFACE_CONNECTION_PREPARED_STAT1_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_CONNECTION_PREPARED_STAT2_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_CONNECTION_PREPARED_STAT3_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_CONNECTION_PREPARED_STAT4_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_CONNECTION_PREPARED_STAT5_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_CONNECTION_PREPARED_STAT6_METHOD_DESC)) {
				this.isPreparedStatment = true;
			}
		}
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(" [SQL-Connection MethodAdviceAdapter] :")
					.append(className).append(" \t ").append(methodName)
					.append(" \t  ").append(description).toString());
		}
	}

	/**
	 * Start of the range protected by the catch-all handler added in visitMaxs.
	 */
	Label startFinally = new Label();

	public void visitCode() {
		super.visitCode();
		// Visiting the label after super.visitCode leaves the begin call emitted by onMethodEnter
		// outside the protected range.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		// These begin calls receive only the three constant strings, not the connection, and
		// return nothing.
		if (this.isCommit || this.isClose || this.isRollback) {
			// com.eg.agent.trace.RootTracer
			// .jdbcCommitCloseRollbackMethodBegin(...);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"jdbcCommitCloseRollbackMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");

		} else if (this.isPrepareCall || this.isPreparedStatment) {
			// com.eg.agent.trace.RootTracer.jdbcPrepareCallPreparedStatmentMethodBegin(...);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"jdbcPrepareCallPreparedStatmentMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");

		}

	}

	@Override
	protected void onMethodExit(int opcode) {
		// Throws inside the body are left to the catch-all handler, so the end call is emitted
		// once per exit path.
		if (opcode == Opcodes.ATHROW) {
			// exit by throw: handled by the catch-all handler added in visitMaxs
		} else {
			// normal exit

			onFinally(opcode);
		}

	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {

		// Appended after the original code: any Throwable from the protected range lands here with
		// the exception on the stack. onFinally(ATHROW) runs, then the same exception is rethrown.
		// Methods with no flag set get a handler that only rethrows.
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		// Extra stack room for the tracer arguments pushed above existing values.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode) {
		if (this.isCommit || this.isClose || this.isRollback) {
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
			// com.eg.agent.trace.RootTracer
			// .jdbcCommitCloseRollbackMethodEnd(...);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			// Pushes the exit opcode as an int, for example RETURN after a normal commit or ATHROW
			// from the handler.
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"jdbcCommitCloseRollbackMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		} else if (this.isPrepareCall || this.isPreparedStatment) {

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
			// com.eg.agent.trace.RootTracer.jdbcPrepareCallPreparedStatmentMethodEnd(result, sql, ...);
			mv.visitInsn(Opcodes.DUP);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(
							Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer",
							"jdbcPrepareCallPreparedStatmentMethodEnd",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		}
	}
}
