/*
 * Rewrites a method so that its entry and every exit report to static RootTracer calls, with no
 * condition on mode or settings. onMethodEnter makes the entry call, and visitCode then marks the
 * start of the guarded body. onMethodExit adds the end call before each normal return. visitMaxs
 * appends a catch-all handler that records the exception, makes the end call and rethrows, and
 * onFinally holds the end code that both paths share.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgStructsMethodAdviceAdapter extends AdviceAdapter
{
    private String methodName;
    private String className;
    private String description;


    /**
     * Start of the range guarded by the catch-all handler; it is placed after the entry call for
     * non-constructor methods.
     */
    Label startFinally = new Label();


    public EgStructsMethodAdviceAdapter(int access, MethodVisitor mv, String methodName,String description, String className) {
        super(mv, access, methodName, description);
        this.className = className;
        this.methodName = methodName;
        this.description= description;

        if(PropsManager.jtmDebugEnabled)
            JTMLog.debugLogger.info("[Structs MethodAdviceAdapter] :" + className + " \t " + methodName + " \t  " + description);
    }


    @Override
    public void visitCode() {
        super.visitCode();
        mv.visitLabel(startFinally);
    }


    @Override
    protected void onMethodEnter()
    {

        // Slot 1 is the first argument of an instance method; it is passed ahead of the class
        // name, method name and descriptor.
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(description);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "structsDoMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");

    }


    @Override
    protected void onMethodExit(int opcode) {
        // Throws are handled once by the handler from visitMaxs rather than here, which keeps the
        // end call from being emitted twice for the same exception.
        if(opcode != Opcodes.ATHROW)
            onFinally(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        // A null type catches any Throwable from startFinally up to the handler label, including
        // the end code placed before returns.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(Opcodes.ATHROW);
        mv.visitInsn(Opcodes.ATHROW);
        mv.visitMaxs(maxStack + 4, maxLocals);
    }

    private void onFinally(int opcode) {

        // At the handler the exception is on top of the stack; DUP gives recordEntryPointException
        // its own copy so the original remains for the rethrow.
        if (opcode == Opcodes.ATHROW)
        {
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        }
        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(description);
        // The exit opcode becomes an int argument, for example ATHROW (191) on the handler path.
        mv.visitLdcInsn(opcode);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "structsDoMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");

    }
}
