/*
 * Rewrites a method's bytecode so that it reports its start and end to static RootTracer calls, in
 * one of two modes chosen by the servlet type passed to the constructor. visitCode marks where the
 * guarded body starts, and onMethodEnter emits the begin call. onMethodExit emits the end call
 * before each normal return. visitMaxs closes the body with a catch-all handler that records the
 * exception, makes the end call and rethrows. The private onFinally helper holds the end code that
 * the return and throw paths share, so both exits report the same way.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgServletMethodAdviceAdapter extends AdviceAdapter
{
    private String methodName;
    private String className;
    private String description;
    private boolean isHttp =false;

    /**
     * Local slot allocated past the method's own locals when the adapter is built; it holds the
     * boolean returned by pojoMethodBegin so the end code can hand it back to pojoMethodEnd.
     */
    private int okFlag = newLocal(Type.BOOLEAN_TYPE);

    /**
     * For a non-constructor method this label lands right after the entry code, so the begin call
     * lies outside the range the catch-all handler in visitMaxs covers.
     */
    Label startFinally = new Label();


    public EgServletMethodAdviceAdapter(int access, MethodVisitor mv, String methodName,String description, String className, String servletType) {
        super(mv, access, methodName, description);
        this.className = className;
        this.methodName = methodName;
        this.description= description;
        // Only the exact string HTTPSERVLET selects the HTTP mode; any other value, including a
        // different case, gives the POJO mode, and a null value throws NullPointerException.
        if(servletType.equals("HTTPSERVLET"))
            this.isHttp = true;
        else
            this.isHttp = false;
        if(PropsManager.jtmDebugEnabled)
            JTMLog.debugLogger.info( " [HTTP-Servlet MethodAdviceAdapter] :" + className + " \t " + methodName + " \t  " + description);
    }


    @Override
    public void visitCode() {
        super.visitCode();
        mv.visitLabel(startFinally);
    }


    @Override
    protected void onMethodEnter() {
        if(isHttp)
        {
            // Passes local slot 1, the first argument of an instance method, ahead of the class
            // name, method name and descriptor.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpServletDoMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        }
        else
        {
            // PropsManager.isPojoTrack() is read while the class is being rewritten, so whether
            // POJO tracing is emitted is fixed per method at that moment; onFinally checks it
            // again to emit the matching end call.
            if( PropsManager.isPojoTrack()) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, okFlag);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
                // The boolean result of pojoMethodBegin replaces the false stored just before and
                // is read back in onFinally.
                mv.visitVarInsn(Opcodes.ISTORE, okFlag);
            }
        }
    }


    @Override
    protected void onMethodExit(int opcode) {
        // Throws are skipped here because every exception, including an explicit athrow in the
        // body, reaches the catch-all handler added in visitMaxs, which runs onFinally once for
        // it.
        if(opcode != Opcodes.ATHROW)
            onFinally(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        // A null type catches every Throwable; the range runs from after the entry code to the
        // handler start, so it also covers the end code inserted before returns.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(Opcodes.ATHROW);
        mv.visitInsn(Opcodes.ATHROW);
        // Four extra stack slots leave room for the arguments that the injected calls push.
        mv.visitMaxs(maxStack + 4, maxLocals);
    }

    private void onFinally(int opcode) {
        if(isHttp)
        {
            if (opcode == Opcodes.ATHROW)
            {
                // The handler starts with the thrown object on the stack; the copy is consumed by
                // the record call, and the original stays for the ATHROW that follows in
                // visitMaxs.
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
            }
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            // The exit opcode is pushed as an int constant, for example RETURN (177) for a void
            // return or ATHROW (191) from the handler, so the end call can tell how the method
            // left.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpServletDoMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
        }
        else
        {
            if( PropsManager.isPojoTrack()) {
                if ( opcode == Opcodes.ATHROW )
                {
                    mv.visitInsn( Opcodes.DUP );
                    mv.visitLdcInsn( className );
                    mv.visitLdcInsn( methodName );
                    mv.visitLdcInsn( description );
                    mv.visitMethodInsn( Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V" );
                }
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(Opcodes.ILOAD, okFlag);
                mv.visitLdcInsn(opcode);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V");
            }
        }

    }
}
