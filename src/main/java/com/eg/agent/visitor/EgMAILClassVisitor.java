package com.eg.agent.visitor;

import com.eg.agent.adapter.EgMAILMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * javax.mail Transport classes: send and sendMessage go to the mail adapter, which checks the
 * descriptors.
 */
public class EgMAILClassVisitor extends EgAdviceClassVisitor {

	public EgMAILClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor, className);
	}

	@Override
	protected MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("send") || name.equals("sendMessage")) {
			return new EgMAILMethodAdviceAdapter(access, mv, name, desc, className);
		}
		return mv;
	}
}
