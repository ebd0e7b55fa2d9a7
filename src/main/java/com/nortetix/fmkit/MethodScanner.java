package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;
import com.nortetix.shared.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Given a Java class, extract any methods of the class that use the FMFunction annotation.
 */

public class MethodScanner {
	private static final Logger log = Logger.getLogger(MethodScanner.class.getName());

	/**
	 * Return a list of public methods of the class, except those declared by Plugin, with the @FMFunction annotation,
	 * to register as script steps / calculation functions in FileMaker.
	 */
	public static List<Method> findFMFunctions(Class theClass) {
		List<Method> result = new LinkedList<>();

		Method[] methods = theClass.getMethods();
		for (Method eachMethod : methods) {
			if (eachMethod.getDeclaringClass() == Plugin.class) {
				continue;
			}

			if (eachMethod.getAnnotation(FMFunction.class) != null) {
				result.add(eachMethod);
			} else if (!"invokeFunction".equals(eachMethod.getName())) {
				// Warns so a forgotten annotation on an FMType-returning method is visible in the
				// log.
				if (FMType.class.isAssignableFrom(eachMethod.getReturnType())) {
					log.warning("Method " + eachMethod
							+ " has an FMType return value, but no FMFunction annotation. It will not be registered as a function.");
				} else {
					log.finer("Skipping method: " + eachMethod);
				}
			}
		}

		log.info("Methods found: " + result.toString());
		return result;
	}

	/**
	 * Parses a semicolon-separated function prototype. Throws an IllegalArgumentException if the prototype and the
	 * Java method's parameters don't match up.
	 */
	static ParamInfo parsePrototype(@Nullable Method javaMethod, String functionPrototype)
			throws IllegalArgumentException {
		// For example, "a; {b; ...}" gives params a (required) and b (optional), varargs true, and
		// a prototype count of 3.
		ParamInfo result = new ParamInfo();

		String[] paramNamesArray;
		if (StringUtils.isEmpty(functionPrototype)) {
			paramNamesArray = new String[0];
		} else {
			paramNamesArray = functionPrototype.trim().split(";");
		}
		result.params = new ArrayList<>(paramNamesArray.length);

		boolean optional = false;
		int requiredPrototypeCount = 0;
		// Counts every segment, including blank ones, '=' ones and the varargs one, before any are
		// skipped.
		int prototypeCount = paramNamesArray.length;
		for (String paramName : paramNamesArray) {
			String trim = paramName.trim();
			if (trim.length() <= 0) {
				continue;
			}

			// check for start and end braces, but don't overwrite "optional" if no braces are encountered now
			if (trim.startsWith("{")) {
				optional = true;
				trim = trim.substring(1).trim();
			}

			boolean optionalAfter = false;
			// A trailing '}' also sets optionalAfter; once set, optional never returns to false.
			if (trim.endsWith("{") || trim.endsWith("}")) {
				// a trailing brace makes the following parameters optional
				trim = trim.substring(0, trim.length() - 1).trim();
				optionalAfter = true;
			}

			// skip parameters containing '='
			if (trim.contains("=")) {
				continue;
			}

			PrototypeParameter param = new PrototypeParameter(trim, optional);
			if (!optional) {
				requiredPrototypeCount++;
			}

			if (optionalAfter) {
				optional = true;
			}

			// A '...' segment must already be optional; it sets varargs and is not added to
			// params.
			if (trim.contains("...")) {
				if (!param.optional) {
					String functionName = javaMethod == null ? "<unknown>" : javaMethod.getName();
					throw new IllegalArgumentException("for function " + functionName + ",... variable arguments must be enclosed in {} to indicate that they are optional");
				}

				result.varargs = true;
			} else {
				result.params.add(param);
			}
		}


		// With a null method only the prototype is parsed, and no count checks run.
		if (javaMethod != null) {
			boolean javaArray = false;
			// Any array parameter, in any position, counts.
			for (Parameter javaParam : javaMethod.getParameters()) {
				if (javaParam.getType().isArray()) {
					javaArray = true;
				}
			}

			if (result.varargs) {
				// with variable arguments, the Java method needs an array parameter or at least as many parameters as
				// the prototype
				if (!javaArray && javaMethod.getParameters().length < prototypeCount) {
					throw new IllegalArgumentException("For method '" + javaMethod.getName() + "', there are "
							+ prototypeCount + " parameters in the prototype but " + javaMethod.getParameters()
							.length + " parameters in the Java method signature. Will not register this function as a script step because the prototype is incorrect and unparseable.");
				}
			} else {
				// with an array parameter, the Java method may not have more parameters than the prototype;
				// otherwise the counts must match
				if (javaArray) {
					if (javaMethod.getParameters().length > prototypeCount) {
						throw new IllegalArgumentException("For method '" + javaMethod.getName() + "', there are "
								+ prototypeCount + " parameters in the prototype but " + javaMethod.getParameters()
								.length + " parameters in the Java method signature. Will not register this function as a script step because the prototype is incorrect and unparseable.");
					}
				} else {
					if (javaMethod.getParameters().length != prototypeCount) {
						throw new IllegalArgumentException("For method '" + javaMethod.getName() + "', there are "
								+ prototypeCount + " parameters in the prototype but " + javaMethod.getParameters()
								.length + " parameters in the Java method signature. Will not register this function as a script step because the prototype is incorrect and unparseable.");
					}
				}
			}
		}

		return result;
	}

	static class ParamInfo {
		List<PrototypeParameter> params;
		boolean varargs = false;
	}

	static class PrototypeParameter {
		String name;
		boolean optional;

		PrototypeParameter(String name, boolean optional) {
			this.name = name;
			this.optional = optional;
		}
	}
}
