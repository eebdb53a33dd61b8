package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.ClassAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Base of the visitors that EgClassFileTransformer picks by call type. Every class event goes on to
 * the wrapped visitor. Native methods, constructors and static initializers are left unwrapped, and
 * every other method is handed to adviseMethod.
 */
abstract class EgAdviceClassVisitor extends ClassAdapter {
	protected final String className;

	EgAdviceClassVisitor(ClassVisitor classVisitor, String className) {
		super(classVisitor);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & Opcodes.ACC_NATIVE) != 0 || name.equals("<init>") || name.equals("<clinit>")) {
			return mv;
		}
		return adviseMethod(access, mv, name, desc);
	}

	/**
	 * The adapter that wraps this method, or mv itself to leave it as it is.
	 */
	protected abstract MethodVisitor adviseMethod(int access, MethodVisitor mv, String name, String desc);
}
