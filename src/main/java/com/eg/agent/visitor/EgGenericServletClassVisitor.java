/*
 * Hooks into the base visitor's adviseMethod, so each method it lets through (not native, not a
 * constructor or static initializer) gets the servlet adapter with the one type GENERICSERVLET,
 * with no test of name or descriptor.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * GenericServlet subclasses: every method goes through the servlet adapter as GENERICSERVLET.
 */
public class EgGenericServletClassVisitor extends EgAdviceClassVisitor {

	public EgGenericServletClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor, className);
	}

	@Override
	protected MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc) {
		return new EgServletMethodAdviceAdapter(access, mv, name, desc, className, "GENERICSERVLET");
	}
}
