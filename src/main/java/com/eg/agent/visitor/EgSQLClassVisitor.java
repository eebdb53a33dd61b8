/*
 * Instruments classes that implement JDBC driver, connection, data-source or statement interfaces
 * by wrapping method visitors in advice adapters, using the generic SQL connection and statement
 * adapters. The constructor classifies the class once into at most one flag, and visitMethod reads
 * it for each method to choose the adapter placed around the downstream MethodVisitor. Every
 * method whose downstream visitor is non-null is wrapped when a flag is set, whatever its access
 * flags. Other callbacks forward to the wrapped ClassVisitor, and the superclass list is not read.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.ConnectionPoolMethodAdviceAdapter;
import com.eg.agent.adapter.EgDriverMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLCallableStatmentMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLConnectionMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLPreparedStatmentMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLStatmentMethodAdviceAdapter;
import com.eg.org.objectweb.asm.AnnotationVisitor;
import com.eg.org.objectweb.asm.Attribute;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;

public class EgSQLClassVisitor implements ClassVisitor {
	private String className;
	private boolean driverFlag = false;
	private boolean connectionFlag = false;
	private boolean connectionPoolFlag = false;
	private boolean isCallableStmt = false;
	private boolean isPreparedStmt = false;
	private boolean isStmt = false;
	/**
	 * The downstream visitor receives every forwarded event and supplies the MethodVisitor that
	 * each adapter wraps.
	 */
	private ClassVisitor classVisitor;
	
	/**
	 * The else-if chain tests the most specific JDBC statement interface first, so a class listing
	 * java/sql/CallableStatement and java/sql/Statement is treated only as callable. Exact
	 * internal names are matched; a null or empty list sets no flag and leaves methods unwrapped.
	 */
	public EgSQLClassVisitor(ClassVisitor classVisitor,String className,ArrayList superClassList,ArrayList interFaceList){
		this.className = className;
		this.classVisitor = classVisitor;
		if(interFaceList != null && interFaceList.size() > 0){
			if (interFaceList.indexOf("java/sql/CallableStatement")>= 0){
				isCallableStmt = true;
			}else if (interFaceList.indexOf("java/sql/PreparedStatement")>= 0){
				isPreparedStmt = true;
			}else if (interFaceList.indexOf("java/sql/Statement") >= 0){
				isStmt = true;
			}else if (interFaceList.indexOf("java/sql/Driver") >= 0){
				driverFlag = true;
			}else if(interFaceList.indexOf("java/sql/Connection") >= 0){
				connectionFlag = true;
			}else if(interFaceList.indexOf("javax/sql/DataSource") >= 0 || 
					interFaceList.indexOf("javax/sql/ConnectionPoolDataSource") >= 0 ||
					interFaceList.indexOf("javax/sql/XADataSource") >= 0){
				connectionPoolFlag = true;	
			}
		}
	}
	
	@Override
	public void visit(int version, int access, String name, String signature,String superName, String[] interfaces) {
		classVisitor.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,String signature, String[] exceptions) {
		MethodVisitor mv = classVisitor.visitMethod(access, name, desc, signature, exceptions);
		// Because only one flag can be true, at most one adapter is applied, and the order of
		// these tests does not change the result.
		if(mv != null){
			if(driverFlag){
				mv = new EgDriverMethodAdviceAdapter(access, mv, name, desc, className);
			}else if(connectionPoolFlag){
				mv = new ConnectionPoolMethodAdviceAdapter(access, mv, name, desc, className);
			}else if(connectionFlag){
				mv = new EgSQLConnectionMethodAdviceAdapter(access, mv, name, desc, className);
			}else if (isCallableStmt){
				mv = new EgSQLCallableStatmentMethodAdviceAdapter(access, mv, name, desc, className);
			}else if (isPreparedStmt){
				mv = new EgSQLPreparedStatmentMethodAdviceAdapter(access, mv, name, desc, className);
			}else if (isStmt){
				mv = new EgSQLStatmentMethodAdviceAdapter(access, mv, name, desc, className);
			}
		}
		return mv;
	}

	@Override
	public void visitSource(String source, String debug) {
		// A null downstream visitor is tolerated here; annotation and field visitors then come
		// back null, telling the reader to skip those elements.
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
