package com.eg.agent.visitor;

import com.eg.agent.adapter.EgJSPMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * JSP pages: _jspService is the entry point, and other methods get POJO advice.
 */
public class EgJSPClassVisitor extends EgAdviceClassVisitor {

	public EgJSPClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor, className);
	}

	@Override
	protected MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc) {
		return new EgJSPMethodAdviceAdapter(access, mv, name, desc, className, name.equals("_jspService"));
	}
}
