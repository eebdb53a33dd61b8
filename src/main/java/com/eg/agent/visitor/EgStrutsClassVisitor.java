/*
 * Picks a single entry point by exact name and descriptor, on top of the base visitor's filter,
 * and hands only that method to the Struts adapter.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgStructsMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Struts 1 ActionServlet and its subclasses: process(HttpServletRequest, HttpServletResponse) is the
 * entry point.
 */
public class EgStrutsClassVisitor extends EgAdviceClassVisitor {

	public EgStrutsClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor, className);
	}

	@Override
	protected MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc) {
		// Both tests must hold: the descriptor fixes the two HTTP parameter types and the void
		// return, so a process overload with other parameters is not wrapped.
		if (name.equals("process") && desc.equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")) {
			return new EgStructsMethodAdviceAdapter(access, mv, name, desc, className);
		}
		// Every other method keeps its code as it is.
		return mv;
	}
}
