/*
 * Traverser that accepts every class name and prints each name it is offered and each class it
 * visits.
 */
package com.zendazo.util;

import java.io.File;

class TestClassTraverser extends ClassTraverser {
	TestClassTraverser(File rootDir) {
		super(rootDir);
	}
	protected boolean shouldVisitClass(String classname) {
		System.out.println("shouldVisit: " + classname);		
		return true;
	}	
	public void visitClass(Class clazz) {
		System.out.println("Visted class " + clazz.getName());
	}
}
