package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * GenericServlet subclasses: every method goes through the servlet adapter as GENERICSERVLET. Every class event goes on to the wrapped visitor. Native methods, constructors and static
 * initializers are left unwrapped.
 */
public class EgGenericServletClassVisitor extends ClassAdapter {
	private String className;

	public EgGenericServletClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & Opcodes.ACC_NATIVE) != 0 || name.equals("<init>") || name.equals("<clinit>")) {
			return mv;
		}
		return new EgServletMethodAdviceAdapter(access, mv, name, desc, className, "GENERICSERVLET");
	}
}
