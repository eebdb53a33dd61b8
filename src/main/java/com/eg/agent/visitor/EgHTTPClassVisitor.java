package com.eg.agent.visitor;

import com.eg.agent.adapter.EgHTTPMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * HTTP URL connections: connect goes to the HTTP adapter, which checks the descriptor.
 */
public class EgHTTPClassVisitor extends EgAdviceClassVisitor {

	public EgHTTPClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor, className);
	}

	@Override
	protected MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("connect")) {
			return new EgHTTPMethodAdviceAdapter(access, mv, name, desc, className);
		}
		return mv;
	}
}
