package com.eg.agent.visitor;

import com.eg.agent.adapter.EgWebServiceMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * SOAPConnection and javax.xml.rpc.Call classes: call and invoke go to the web service adapter,
 * which checks the descriptors. Every class event goes on to the wrapped visitor. Native methods, constructors and static
 * initializers are left unwrapped.
 */
public class EgWebServiceClassVisitor extends ClassAdapter {
	private String className;

	public EgWebServiceClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & Opcodes.ACC_NATIVE) != 0 || name.equals("<init>") || name.equals("<clinit>")) {
			return mv;
		}
		if (name.equals("call") || name.equals("invoke")) {
			return new EgWebServiceMethodAdviceAdapter(access, mv, name, desc, className);
		}
		return mv;
	}
}
