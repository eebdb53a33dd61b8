/*
 * Weaves RootTracer calls into JDBC Statement methods so that each call reports its start, its end
 * and any thrown exception. The constructor marks a method isSQL when it takes the SQL String as
 * its first parameter, which covers the String forms of execute, executeUpdate, executeQuery and
 * addBatch. It marks close, cancel, getResultSet and executeBatch as isJdbc, and leaves the
 * no-argument execute forms unmarked. onMethodEnter emits the begin call, onFinally emits the end
 * call before each normal return and inside the catch-all handler that visitMaxs appends, and
 * okFlag carries the begin result through to the end call.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgSQLStatmentMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String className;
	private String description;
	/**
	 * Holds the boolean returned by jtdsStatmentMethodBegin; it is allocated in a field
	 * initializer, which runs after the AdviceAdapter constructor has fixed the first free local
	 * slot.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	
	private boolean isJdbc = false;
	private boolean isSQL = false;

	/**
	 * cancel and close share the ()V descriptor, so the name test in the constructor is what tells
	 * them apart.
	 */
	private static final String INTERFACE_STATMENT_CANCEL_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_CLOSE_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC = "()[I";
	
	private static final String INTERFACE_STATMENT_EXECUTE1_METHOD_DESC = "(Ljava/lang/String;)Z";
	private static final String INTERFACE_STATMENT_EXECUTE2_METHOD_DESC = "(Ljava/lang/String;I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE3_METHOD_DESC = "(Ljava/lang/String;[I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";
	
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC = "(Ljava/lang/String;)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC = "(Ljava/lang/String;I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC = "(Ljava/lang/String;[I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";
	
	private static final String INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	
	private static final String INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC = "(Ljava/lang/String;)V";

	Label startFinally = new Label();

	public EgSQLStatmentMethodAdviceAdapter(final int access, final MethodVisitor mv, final String methodName, final String description, String className) {
		super(mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;

		this.isJdbc = false;
		this.isSQL = false;

		// At most one flag is set. For example, execute with (Ljava/lang/String;I)Z sets isSQL,
		// while execute()Z matches no branch and leaves both flags false, so that method gets only
		// the rethrowing handler.
		if (this.methodName.equals("close") && this.description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("cancel") && this.description.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("getResultSet") && this.description.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC)) {
			this.isJdbc = true;
		} else if (this.methodName.equals("executeBatch") && this.description.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC)) {
			this.isJdbc = true;
		
		} else if (this.methodName.equals("execute")) {
			if(this.description.equals(INTERFACE_STATMENT_EXECUTE1_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_EXECUTE2_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_EXECUTE3_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_EXECUTE4_METHOD_DESC)) {
				this.isSQL = true;
			} 			
		} else if(this.methodName.equals("executeUpdate")) {
			if(this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC)) {
				this.isSQL = true;
			} else if(this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC)) {
				this.isSQL = true;
			} 
		} else if (this.methodName.equals("executeQuery")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC)) {
				this.isSQL = true;
			} 
		} else if (this.methodName.equals("addBatch")) {
			if(this.description.equals(INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC)) {
				this.isSQL = true;
			}
		}
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(" [SQL-Statment MethodAdviceAdapter] :").append(className)
					.append(" \t ").append(methodName).append(" \t  ").append(description).toString());
		}
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// Placed after super.visitCode, so the begin advice for ordinary methods sits outside the
		// guarded range.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
			if (this.isSQL) {
				
				// Gives okFlag a defined value before the begin call, whose result then replaces
				// it.
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);

				mv.visitVarInsn(Opcodes.ALOAD, 0);
				// Slot 1 holds the SQL String, the first parameter of every descriptor that sets
				// isSQL.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jtdsStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);
					
			} else if (this.isJdbc) {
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
		// Thrown exits go only through the catch-all handler, so the end call runs once per call.
		if (opcode != ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		final Label endFinally = new Label();
		// A handler with a null type spans the whole body and catches any Throwable. It then emits
		// the exception and end advice and rethrows the same object.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		// The four extra stack slots cover the strings, the flag and the opcode that the advice
		// pushes.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(final int opcode) {
		if(!this.isSQL && !this.isJdbc)
			return ;
		   if (opcode == Opcodes.ATHROW) {
				// recordSQLException consumes the copy made by DUP, and the original stays on the
				// stack for the ATHROW that follows.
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
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// The exit opcode reaches the tracer as an int, for example ARETURN for executeQuery
			// or ATHROW from the handler.
			mv.visitLdcInsn(opcode);
			
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jtdsStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
		} else if (this.isJdbc) {
				
				// jdbc methods pass no okFlag, since their begin call returns nothing.
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitLdcInsn(opcode);
				
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jdbcStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
			}
		
	}
}
