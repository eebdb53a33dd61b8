/*
 * Hooks into the base visitor's adviseMethod, so each method it lets through (not native,
 * constructor or static initializer) gets the POJO adapter, with no test of name or descriptor.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgPojoMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Wraps every method of a plain class in POJO advice.
 */
public class EgPojoClassVisitor extends EgAdviceClassVisitor {

	public EgPojoClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor, className);
	}

	@Override
	protected MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc) {
		return new EgPojoMethodAdviceAdapter(access, mv, name, desc, className);
	}
}
