package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.Arrays;
import java.util.List;

/**
 * HttpServlet subclasses: service and the do methods taking (HttpServletRequest,
 * HttpServletResponse), and service(ServletRequest, ServletResponse), are HTTPSERVLET entry points.
 * Other methods get the same adapter as POJO, which traces them only while POJO profiling is on.
 */
public class EgServletClassVisitor extends EgAdviceClassVisitor {
	private static final String SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	private static final String HTTP_METHOD_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	private static final List<String> HTTP_METHODS = Arrays.asList("service", "doGet", "doPost", "doPut", "doDelete",
			"doHead", "doOptions", "doTrace");

	public EgServletClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor, className);
	}

	@Override
	protected MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("service") && desc.equals(SERVICE_DESC) || HTTP_METHODS.contains(name) && desc.equals(HTTP_METHOD_DESC)) {
			return new EgServletMethodAdviceAdapter(access, mv, name, desc, className, "HTTPSERVLET");
		}
		return new EgServletMethodAdviceAdapter(access, mv, name, desc, className, "POJO");
	}
}
