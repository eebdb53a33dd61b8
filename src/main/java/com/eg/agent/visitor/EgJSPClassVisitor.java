package com.eg.agent.visitor;

import com.eg.agent.adapter.EgJSPMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * JSP pages: _jspService is the entry point, and other methods get POJO advice. Every class event goes on to the wrapped visitor. Native methods, constructors and static
 * initializers are left unwrapped.
 */
public class EgJSPClassVisitor extends ClassAdapter {
	private String className;

	public EgJSPClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & Opcodes.ACC_NATIVE) != 0 || name.equals("<init>") || name.equals("<clinit>")) {
			return mv;
		}
		return new EgJSPMethodAdviceAdapter(access, mv, name, desc, className, name.equals("_jspService"));
	}
}
