/*
 * Instruments two kinds of web-service entry points, chosen by method name and descriptor: a
 * no-argument void invoke, and a call method that takes a SOAPMessage and an Object and returns a
 * SOAPMessage. For a match, onMethodEnter emits a begin call to RootTracer, onMethodExit emits the
 * matching end call before each normal return, and visitMaxs adds a catch-all handler that records
 * the exception, makes the end call and rethrows. For any other method the entry and end code are
 * empty, but a handler that only rethrows is still added.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgWebServiceMethodAdviceAdapter extends AdviceAdapter
{
    private String methodName;
    private String className;
    private String description;
    private static final String SOAP_CALL_METHOD_DESC = "(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;";
    private static final String AXIS_INVOKE_METHOD_DESC = "()V";
    /**
     * At most one of these flags is set, since the constructor checks invoke first and tests call
     * only when that fails; with neither set, the adapter emits no tracing calls.
     */
    private boolean isAxisWebService =false;
    private boolean isSoapWebService = false;



    Label startFinally = new Label();


    public EgWebServiceMethodAdviceAdapter(int access, MethodVisitor mv, String methodName,String description, String className) {
        super(mv, access, methodName, description);
        this.className = className;
        this.methodName = methodName;
        this.description= description;
        // Both name and descriptor must match; for example, an invoke that takes arguments or
        // returns a value stays untraced.
        if(methodName.equals("invoke") && description.equals(AXIS_INVOKE_METHOD_DESC)){
            this.isAxisWebService = true;
        }else if (methodName.equals("call") && description.equals(SOAP_CALL_METHOD_DESC)){
            this.isSoapWebService = true;
        }
        if(PropsManager.jtmDebugEnabled)
            JTMLog.debugLogger.info( " [WEB-Service MethodAdviceAdapter] :" + className + " \t " + methodName + " \t  " + description);
    }


    @Override
    public void visitCode() {
        super.visitCode();
        mv.visitLabel(startFinally);
    }


    @Override
    protected void onMethodEnter() {
        if(isSoapWebService)
        {
            // For the SOAP call, the two arguments in slots 1 and 2 go to the begin call ahead of
            // the name strings.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "soapWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        }else if (isAxisWebService)
        {
            // The Axis invoke takes no arguments, so the receiver in slot 0 is passed instead.
            mv.visitVarInsn( Opcodes.ALOAD, 0 );
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "axisWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        }

    }


    @Override
    protected void onMethodExit(int opcode) {
        // Exceptions are left to the handler from visitMaxs so each one gets a single end call.
        if(opcode != Opcodes.ATHROW)
            onFinally(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        // The handler label sits after the last body instruction, so everything from startFinally
        // to here is guarded, including end calls placed before returns.
        mv.visitLabel(endFinally);
        onFinally(Opcodes.ATHROW);
        mv.visitInsn(Opcodes.ATHROW);
        mv.visitMaxs(maxStack + 4, maxLocals);
    }

    private void onFinally(int opcode) {

        // Both branches record exceptions through recordPOJOException and differ only in which end
        // method they call.
        if (isSoapWebService)
        {
            if (opcode == Opcodes.ATHROW)
            {
                // The thrown object is on the stack when the handler starts; the duplicate feeds
                // the record call and the original is left for the ATHROW emitted in visitMaxs.
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
            }
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            // The exit opcode is passed as an int, for example ARETURN (176) when call returns its
            // SOAPMessage, or ATHROW (191) from the handler.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "soapWebServiceMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
        }else if(isAxisWebService)
        {
            if (opcode == Opcodes.ATHROW)
            {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
            }
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "axisWebServiceMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
        }


    }
}
