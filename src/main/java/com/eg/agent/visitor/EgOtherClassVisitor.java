/*
 * Chooses for each class whether its methods get servlet-filter advice or, when POJO tracking is
 * switched on, general POJO advice. The constructor sets servletFilter when javax/servlet/Filter
 * is among the interfaces and makes pojoFlag its opposite, so the two paths never both apply.
 * visitMethod combines those flags with PropsManager.isPojoTrack() and the shared exclusion
 * prefixes in EgClassFileTransformer.excludePojoList. All other callbacks are forwarded to the
 * wrapped ClassVisitor unchanged.
 */
package com.eg.agent.visitor;

import com.eg.agent.EgClassFileTransformer;
import com.eg.agent.adapter.EgPojoMethodAdviceAdapter;
import com.eg.agent.adapter.EgServletFilterMethodAdviceAdapter;
import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.AnnotationVisitor;
import com.eg.org.objectweb.asm.Attribute;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

public class EgOtherClassVisitor implements ClassVisitor{
	private String className;
	private ArrayList superClassList;
	private boolean servletFilter = false;
	private boolean pojoFlag = false;
	private ClassVisitor classVisitor;
	private final static String servletFilterClassName = "javax/servlet/Filter";
	
	public EgOtherClassVisitor(ClassVisitor classVisitor,String className,ArrayList superClassList,ArrayList interFaceList){
		this.className = className;
		this.classVisitor = classVisitor;
		this.superClassList = superClassList;
		// A null or empty interface list makes the class a POJO candidate.
		if(interFaceList != null && interFaceList.size() > 0){
			if (interFaceList.indexOf(servletFilterClassName)>= 0){
				servletFilter = true;
			}
			if(servletFilter){
				pojoFlag = false;
			}else{
				pojoFlag = true;
			}
		}else{
			pojoFlag = true;
		}
		// Logs the classification only when JTM debug output is enabled.
		if(PropsManager.jtmDebugEnabled){
			JTMLog.debugLogger.info(new StringBuilder("[EgOtherClassVisitor] :")
					.append(className).append(" \t ").append(interFaceList)
					.append(" servletFilter :  ").append(servletFilter)
					.append("  pojoFlag :").append(pojoFlag)
					.toString());
		}
	}
	
	@Override
	public void visit(int version, int access, String name, String signature,String superName, String[] interfaces) {
		if(classVisitor != null){
			classVisitor.visit(version, access, name, signature, superName, interfaces);
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature,String[] exceptions) {
		MethodVisitor mv = classVisitor.visitMethod(access, name, desc, signature, exceptions);
		// Cleared by either exclusion check below; only a class that passes both checks gets the
		// POJO adapter.
		boolean proceed = true;
		if(mv != null){
			// Native methods are returned before any wrapping, since they have no body to advise.
			if((access & Opcodes.ACC_NATIVE) != 0){
				return mv;
			}
			if(servletFilter){
				// Constructors and static initializers of a filter are returned unwrapped; every
				// other non-native filter method gets the filter adapter.
				if(name.equals("<clinit>") || name.equals("<init>")){
					return mv;
				}
				mv = new EgServletFilterMethodAdviceAdapter(access, mv, name, desc, className);
			}
			if(PropsManager.isPojoTrack() && pojoFlag){
				String pojoString = null;
				// Prefix match on the internal class name: a prefix such as com/acme/ excludes
				// com/acme/Util. The first match stops the scan.
				for(int k = 0; k < EgClassFileTransformer.excludePojoList.size();k++){
					pojoString = EgClassFileTransformer.excludePojoList.get(k);
					if(className.startsWith(pojoString)){
						proceed = false;
						break;
					}
				}	
				// Classes whose supertype list names one of these remote, mail, SOAP or JNDI types
				// are also excluded. superClassList must be non-null on this path, otherwise
				// contains throws NullPointerException.
				if(superClassList.contains("java/rmi/Remote") || superClassList.contains("javax/mail/Transport") 
						|| superClassList.contains("javax/xml/soap/SOAPConnection") ||
						superClassList.contains("javax/naming/directory/DirContext") ||
						superClassList.contains("javax/naming/Context")){
					proceed = false;
				}				
				if(proceed){
					mv = new EgPojoMethodAdviceAdapter(access, mv, name, desc, className,false);
				}
			}
		}
		return mv;
	}

	@Override
	public void visitSource(String source, String debug) {
		if(classVisitor != null){
			classVisitor.visitSource(source, debug);
		}	
	}

	@Override
	public void visitOuterClass(String owner, String name, String desc) {
		if(classVisitor != null){
			classVisitor.visitOuterClass(owner, name, desc);
		}
	}

	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		if(classVisitor != null){
			return classVisitor.visitAnnotation(desc, visible);
		}
		return null;
		
	}

	@Override
	public void visitAttribute(Attribute attr) {
		if(classVisitor != null){
			classVisitor.visitAttribute(attr);
		}	
	}

	@Override
	public void visitInnerClass(String name, String outerName,String innerName, int access) {
		if(classVisitor != null){
			classVisitor.visitInnerClass(name, outerName, innerName, access);
		}	
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc,String signature, Object value) {
		if(classVisitor != null){
			return classVisitor.visitField(access, name, desc, signature, value);
		}
		return null;	
	}

	@Override
	public void visitEnd() {
		if(classVisitor != null){
			classVisitor.visitEnd();
		}	
	}

	
}
