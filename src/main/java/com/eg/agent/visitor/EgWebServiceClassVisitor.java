package com.eg.agent.visitor;

import com.eg.agent.adapter.EgWebServiceMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * SOAPConnection and javax.xml.rpc.Call classes: call and invoke go to the web service adapter,
 * which checks the descriptors.
 */
public class EgWebServiceClassVisitor extends EgAdviceClassVisitor {

	public EgWebServiceClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor, className);
	}

	@Override
	protected MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("call") || name.equals("invoke")) {
			return new EgWebServiceMethodAdviceAdapter(access, mv, name, desc, className);
		}
		return mv;
	}
}
