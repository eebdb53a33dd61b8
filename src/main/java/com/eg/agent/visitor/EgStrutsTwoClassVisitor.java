package com.eg.agent.visitor;

import com.eg.agent.adapter.EgStructsMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Struts 2 dispatcher filters: doFilter(ServletRequest, ServletResponse, FilterChain) is the entry
 * point. Every class event goes on to the wrapped visitor. Native methods, constructors and static
 * initializers are left unwrapped.
 */
public class EgStrutsTwoClassVisitor extends ClassAdapter {
	private String className;

	public EgStrutsTwoClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & Opcodes.ACC_NATIVE) != 0 || name.equals("<init>") || name.equals("<clinit>")) {
			return mv;
		}
		if (name.equals("doFilter") && desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")) {
			return new EgStructsMethodAdviceAdapter(access, mv, name, desc, className);
		}
		return mv;
	}
}
