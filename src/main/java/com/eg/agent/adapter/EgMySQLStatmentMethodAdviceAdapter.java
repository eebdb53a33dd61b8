/*
 * Injects tracing calls into eight statement methods while ASM rewrites them. The constructor
 * matches the method name and descriptor and sets isSQL for the four calls that take a SQL string,
 * or isJdbc for the four calls without one. onMethodEnter emits the matching RootTracer begin
 * call, and onMethodExit emits the end call before each normal return. visitMaxs appends a
 * catch-all handler that records the exception, emits the end call with ATHROW and rethrows it.
 * okFlag carries the begin result of an SQL call to its end call.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/*
 * com/mysql/jdbc/StatementImpl.java   java.sql.Statement
 * 
 * public void cancel() throws SQLException;
 * public void close() throws SQLException;
 * public ResultSet getResultSet() throws SQLException ;
 * public int[] executeBatch() throws SQLException;
 * 
 * public boolean execute(String sql) throws SQLException ;
 * int executeUpdate(String sql, boolean isBatch, boolean returnGeneratedKeys) throws SQLException ;
 * public ResultSet executeQuery(String sql) throws SQLException ;
 * public void addBatch(String query) throws SQLException;
 */
public class EgMySQLStatmentMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;

	private String className;

	private String description;

	private boolean isJdbc = false;

	private boolean isSQL = false;

	/**
	 * Allocated in a field initializer, which runs after the super constructor has set up local
	 * numbering; it holds the boolean returned by jtdsStatmentMethodBegin so that either end path
	 * can pass it on.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	private static final String INTERFACE_STATMENT_CANCEL_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_CLOSE_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC = "()[I";
	private static final String INTERFACE_STATMENT_EXECUTE_METHOD_DESC = "(Ljava/lang/String;)Z";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE_METHOD_DESC = "(Ljava/lang/String;ZZ)I";
	private static final String INTERFACE_STATMENT_EXECUTEQUERY_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_ADDBATCH_METHOD_DESC = "(Ljava/lang/String;)V";

	public EgMySQLStatmentMethodAdviceAdapter(int access, MethodVisitor mv,
			String name, String desc, String cname) {
		super(mv, access, name, desc);

		this.className = cname;
		this.methodName = name;
		this.description = desc;
		isJdbc = false;
		isSQL = false;

		// Name and descriptor must both match: an overload such as execute(String, int) has
		// descriptor (Ljava/lang/String;I)Z, so it leaves both flags false and gets no begin or
		// end call.
		if (this.methodName.equals("close")) {
			if (this.description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC)) {
				isJdbc = true;
			}
		} else if (this.methodName.equals("cancel")) {
			if (this.description.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC)) {
				isJdbc = true;
			}
		} else if (this.methodName.equals("getResultSet")) {
			if (this.description
					.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC)) {
				isJdbc = true;
			}
		} else if (this.methodName.equals("executeBatch")) {
			if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC)) {
				isJdbc = true;
			}
		} else if (this.methodName.equals("execute")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTE_METHOD_DESC)) {
				isSQL = true;
			}
		} else if (this.methodName.equals("executeUpdate")) {
			if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEUPDATE_METHOD_DESC)) {
				isSQL = true;
			}
		} else if (this.methodName.equals("executeQuery")) {
			if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEQUERY_METHOD_DESC)) {
				isSQL = true;
			}
		} else if (this.methodName.equals("addBatch")) {
			if (this.description
					.equals(INTERFACE_STATMENT_ADDBATCH_METHOD_DESC)) {
				isSQL = true;
			}
		}

		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger
					.info(" [MySQL-Statment MethodAdviceAdapter] :"
							+ this.className + " \t " + this.methodName
							+ " \t  " + this.description);
		}
	}

	Label startFinally = new Label();

	/**
	 * Marks the start of the region guarded by the catch-all handler added in visitMaxs.
	 */
	@Override
	public void visitCode() {
		super.visitCode();
		// super.visitCode has already emitted the entry advice for a non-constructor, so the
		// protected range starts after the begin call, and a failure inside that call does not
		// reach the handler.
		this.mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		if (isSQL) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Slot 0 is the statement instance and slot 1 the SQL string, because every isSQL
			// descriptor starts with a String parameter.
			mv.visitVarInsn(Opcodes.ALOAD, 1); // sql
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);

			mv
					.visitMethodInsn(
							Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer",
							"jtdsStatmentMethodBegin",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

		} else if (isJdbc) {

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);

			mv
					.visitMethodInsn(
							Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer",
							"jdbcStatmentMethodBegin",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");

		}

	}

	@Override
	protected void onMethodExit(int opcode) {

		// Throws are skipped here because an explicit throw in the body is caught by the handler
		// from visitMaxs, which runs onFinally(ATHROW); handling it here too would give two end
		// calls for one exit.
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null type catches every Throwable raised between startFinally and endFinally. The
		// handler is added for every method, so for one with neither flag set it only rethrows.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		// Adds four stack slots for the advice's pushes; on the handler path of an SQL call the
		// stack holds the exception, three strings, the flag and the opcode.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode) {
		if (isSQL || isJdbc) {
			if (opcode == ATHROW) {
				// The caught exception is on the stack; DUP keeps one copy for the final ATHROW,
				// while recordSQLException consumes the other together with the three name
				// strings.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);

				mv
						.visitMethodInsn(
								Opcodes.INVOKESTATIC,
								"com/eg/agent/trace/RootTracer",
								"recordSQLException",
								"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}

			if (isSQL) {
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
			} else if (isJdbc) {
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitLdcInsn(opcode);

				mv
						.visitMethodInsn(
								Opcodes.INVOKESTATIC,
								"com/eg/agent/trace/RootTracer",
								"jdbcStatmentMethodEnd",
								"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
			}
		}
	}
}
