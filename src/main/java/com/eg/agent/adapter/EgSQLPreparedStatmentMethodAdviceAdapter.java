/*
 * Rewrites selected JDBC statement methods of a class as it is loaded, so that each call reports
 * its start, its end and any thrown exception to RootTracer. The constructor sorts the method by
 * name and descriptor into one of three mutually exclusive kinds. onMethodEnter then weaves the
 * matching begin call. onFinally weaves the matching end call before every normal return and again
 * inside a catch-all handler that visitMaxs appends after the body. Methods of no kind get only
 * that handler, which rethrows the exception unchanged, and the boolean result of the begin calls
 * travels from entry to exit in the okFlag local.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgSQLPreparedStatmentMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String className;
	private String description;
	/**
	 * Set for close, cancel, getResultSet and executeBatch, whose begin call returns nothing, so
	 * okFlag plays no part for them.
	 */
	private boolean isJdbc = false;
	/**
	 * Set for the no-argument forms of execute, executeUpdate, executeQuery and addBatch, so the
	 * begin call gets the receiver but no SQL string.
	 */
	private boolean isSQL = false;
	/**
	 * Set for forms whose first parameter is a String, which the begin call reads from local slot
	 * 1.
	 */
	private boolean isSQLParameter = false;
	
	/**
	 * Extra local that carries the begin call's boolean result to every exit. newLocal works in a
	 * field initializer because initializers run after the AdviceAdapter constructor has fixed the
	 * first free local slot.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	/**
	 * Some descriptors repeat: cancel and close share ()V, and GETRESULTSET equals EXECUTEQUERY1,
	 * so only the method name tells these cases apart.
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

	/**
	 * Start of the range guarded by the catch-all handler added in visitMaxs.
	 */
	Label startFinally = new Label();

	public EgSQLPreparedStatmentMethodAdviceAdapter(final int access, final MethodVisitor mv, final String methodName, final String description, String className) {
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.isJdbc = false;
		this.isSQL = false;
		this.isSQLParameter = false;

		// The name is tested before the descriptor, and the if/else chain sets at most one flag.
		// For example, executeQuery with ()Ljava/sql/ResultSet; sets isSQL, executeQuery with
		// (Ljava/lang/String;) sets isSQLParameter, and any other descriptor leaves all three
		// flags false.
		if (this.methodName.equals("close") && this.description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("cancel") && this.description.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("getResultSet") && this.description.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("executeBatch") && this.description.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC)) {
			this.isJdbc = true;
		
		} else if (this.methodName.equals("execute")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTE0_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_EXECUTE1_METHOD_DESC)
				|| this.description.equals(INTERFACE_STATMENT_EXECUTE2_METHOD_DESC)
				|| this.description.equals(INTERFACE_STATMENT_EXECUTE3_METHOD_DESC)
				|| this.description.equals(INTERFACE_STATMENT_EXECUTE4_METHOD_DESC)
			) {
				this.isSQLParameter = true;
			}			
		} else if(this.methodName.equals("executeUpdate")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE0_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC)
				|| this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC)
				|| this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC)
				|| this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC)
			){
				this.isSQLParameter = true;
			}
		} else if (this.methodName.equals("executeQuery")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEQUERY1_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC)) {
				this.isSQLParameter = true;
			}
		} else if (this.methodName.equals("addBatch")) {
			if (this.description.equals(INTERFACE_STATMENT_ADDBATCH1_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC)) {
				this.isSQLParameter = true;
			}
		}
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(" [SQL-Prepared Statment MethodAdviceAdapter] :").append(className)
					.append(" \t ").append(methodName).append(" \t  ").append(description)
					.append("  isSQL :").append(this.isSQL).append("  isJdbc : ").append(this.isJdbc)
						.toString());
		}
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// For ordinary methods AdviceAdapter emits the entry advice inside super.visitCode, so
		// this label falls after it and the handler never covers the begin call or the okFlag
		// store.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
			if (this.isSQL) {
				// Storing false first gives okFlag a defined value, which the begin call's result
				// then overwrites.
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);

				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jtdsCallableOrPreparedStatmentMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			} else if (this.isSQLParameter) {
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);

				mv.visitVarInsn(Opcodes.ALOAD, 0);
				// Slot 0 is taken as the receiver and slot 1 as the first parameter, which is the
				// SQL String in every descriptor that sets isSQLParameter.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jtdsStatmentMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			}
			else if (this.isJdbc) {
				// This path calls a void begin method, so okFlag is never written or read for
				// isJdbc methods.
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jdbcStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// ATHROW exits are left to the catch-all handler, which already runs onFinally once, so
		// weaving here as well would report a thrown call twice.
		if (opcode != ATHROW) {
			onFinally(opcode);
		}
	}

	@Override 
	public void visitMaxs(final int maxStack, final int maxLocals) {
		// Appended after the body: a handler with a null type catches any Throwable raised between
		// startFinally and here, runs the exit advice with the exception on the stack, and
		// rethrows it.
		final Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		// The four extra stack slots leave room for the constants and the copied exception that
		// the advice pushes.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(final int opcode) {
		// Unmatched methods get no exit advice, though the handler from visitMaxs still rethrows.
		if(!this.isSQL && !this.isJdbc && !this.isSQLParameter)
			return ;
		
		if (opcode == Opcodes.ATHROW) {
			// DUP keeps the exception on the stack for the final ATHROW, while recordSQLException
			// consumes the copy together with the three name strings.
			mv.visitInsn(Opcodes.DUP);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		}

		if (this.isSQL) {
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			// okFlag carries the boolean from jtdsCallableOrPreparedStatmentMethodBegin into the Z
			// argument of the end call.
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// The exit opcode is pushed as an int constant, so the tracer can tell a normal return
			// from a throw: for example IRETURN for executeUpdate, or ATHROW from the handler.
			mv.visitLdcInsn(opcode);
			
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jtdsCallableOrPreparedStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
		} else if(this.isSQLParameter){ 

			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			mv.visitLdcInsn(opcode);
			
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jtdsStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
		
		} else if (this.isJdbc) {
				
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			// The jdbc end call takes no okFlag, matching its void begin call.
			mv.visitLdcInsn(opcode);
			
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jdbcStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		}
		
	}
}
