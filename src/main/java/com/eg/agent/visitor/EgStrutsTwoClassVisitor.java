/*
 * Wraps only the filter's doFilter, chosen by exact name and descriptor, in the same Struts
 * adapter that the Struts 1 visitor uses.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgStructsMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Struts 2 dispatcher filters: doFilter(ServletRequest, ServletResponse, FilterChain) is the entry
 * point.
 */
public class EgStrutsTwoClassVisitor extends EgAdviceClassVisitor {

	public EgStrutsTwoClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor, className);
	}

	@Override
	protected MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("doFilter") && desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")) {
			return new EgStructsMethodAdviceAdapter(access, mv, name, desc, className);
		}
		// A doFilter overload with other parameter types fails the descriptor test and stays
		// unchanged, as do all other methods.
		return mv;
	}
}
