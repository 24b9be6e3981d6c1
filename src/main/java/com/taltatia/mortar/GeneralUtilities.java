/*
 * Reflection helpers that look up a public method by name and invoke it on a receiver, or
 * statically with a null receiver. Every public entry point funnels into the private
 * CallClassMethodAndReturn, which decodes the varargs as argument types followed by argument
 * values. The wrappers turn failures into false, a caller-given default or null, logging instead
 * of throwing.
 */
package com.taltatia.mortar;

import android.util.Log;

import java.lang.reflect.Method;

class GeneralUtilities
{
	public static boolean CallClassMethodSimple(Object receiver, String methodName, Object... params)
	{
		// receiver must be non-null, since its runtime class is used for the lookup.
		return GeneralUtilities.CallClassMethod(receiver, receiver.getClass(), methodName, params);
	}
	
	public static boolean CallClassMethod(Object receiver, String classname, String methodName, Object... params)
	{
		boolean success = false;
		try
		{
			Class<?> clazz = Class.forName(classname);
			success = GeneralUtilities.CallClassMethod(receiver, clazz, methodName, params);
			
		}
		catch(java.lang.ClassNotFoundException e)
		{
			Log.w("GeneralUtilities.CallClassMethod", "Class not found! " + e.toString());
		}
		catch(Exception e)
		{
			Log.e("GeneralUtilities.CallClassMethod", "Can't call " + methodName + " for class " + classname + " : " + e.toString());
		}
		return success;
	}
	
	public static boolean CallClassMethod(Object receiver, Class<?> clazz, String methodName, Object... params)
	{
		boolean success = false;
		
		try
		{
			// Any exception, including one thrown inside the invoked method and wrapped by
			// reflection, becomes false.
			CallClassMethodAndReturn(receiver, clazz, methodName, params);
			success = true;
		}
		catch(Exception e)
		{
			//GeneralUtilities.CallClassMethodAndReturn already logs lookup and access failures
		}
		
		return success;
	}
	
	public static Object CallClassMethodAndReturn(Object receiver, String classname, String methodName, Object... params)
	{
		Object returnValue = null;
		try
		{
			Class<?> clazz = Class.forName(classname);
			returnValue = GeneralUtilities.CallClassMethodAndReturn(receiver, clazz, methodName, params); 
			// Null is returned both for a void method and on any failure, so callers can't tell
			// these apart from the value alone.
			if (returnValue == null)
			{
				Log.d("GeneralUtilities.public.CallClassMethodAndReturn", "returnValue is null!");
			}
		}
		catch(java.lang.ClassNotFoundException e)
		{
			Log.w("GeneralUtilities.public.CallClassMethodAndReturn", "Class not found! " + e.toString());
		}
		catch(Exception e)
		{
			Log.e("GeneralUtilities.public.CallClassMethodAndReturn", "Can't call " + methodName + " for class " + classname + " : " + e.toString());
		}
		return returnValue;
	}
	
	private static Object CallClassMethodAndReturn(Object receiver, Class<?> clazz, String methodName, Object... params) throws Exception, ClassNotFoundException, NoSuchMethodException, IllegalAccessException
	{
		Method method = null;
		Object returnValue = null;
		try
		{
			// A varargs call with no extra arguments passes an empty array, not null, and takes
			// the even branch with zero arguments; only an explicit null reaches the else branch.
			if (params != null)
			{
				//First half of params holds the argument types, second half the argument values
				if((params.length % 2) == 0)
				{
					// Example: params (int.class, String.class, 5, "a") gives numArgs 2, types
					// {int, String} and values {5, "a"}. getMethod finds only public methods,
					// inherited ones included.
					final int numArgs = params.length / 2;
					Object args[] = new Object[numArgs];				
					Class<?> arg_types[] = new Class<?>[numArgs];
					
					for(int i = 0; i < numArgs; i++)
					{
						// A non-Class entry leaves a null slot in arg_types for the lookup below.
						if(Class.class.isInstance(params[i]))
							arg_types[i] = (Class<?>)params[i];
						else
							Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "Parameter #" + i + " is not of type Class! : " + params[i].toString());
					}
					
					for(int i = numArgs; i < params.length; i++)
					{
						args[i - numArgs] = params[i];
					}
								
					method = clazz.getMethod(methodName, arg_types);
					returnValue = method.invoke(receiver, args);
				}
				else
				{
					// This plain Exception matches none of the catch clauses below, so it reaches
					// the public wrappers without being logged here.
					throw new Exception("Parameter list doesn't contain an even number of items - MUST be even (matching types against input)");
				}
			}
			else
			{
				method = clazz.getMethod(methodName, null);
				if (method == null)
				{
					Log.d("GeneralUtilities.private.CallClassMethodAndReturn", "method is null!");
				}
				returnValue = method.invoke(receiver, null);
				if (returnValue == null)
				{
					Log.d("GeneralUtilities.private.CallClassMethodAndReturn", "returnValue is null!");
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			// These three failures are logged and rethrown; other exceptions, such as ones raised
			// inside the invoked method, pass through unlogged.
			Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "Class not found! " + e.toString());
			throw e;
		}
		catch(NoSuchMethodException e)
		{
			Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "Method " + methodName + " not found! " + e.toString());
			throw e;
		}
		catch(IllegalAccessException e)
		{
			Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "The method " + methodName + " is unaccessable! " + e.toString());
			throw e;
		}
		return returnValue;
	}
	
	public static boolean CallClassMethodReturnBool(Object receiver, String classname, String methodName, boolean defaultReturnValue, Object... params)
	{
		//Calls a class method and returns a primitive boolean value, if successful
		boolean returnValue = defaultReturnValue;
		
		try
		{
			Class<?> clazz = Class.forName(classname);
			// invoke boxes a primitive boolean result. A null or non-Boolean result makes the cast
			// or unboxing throw, and the catch below then keeps defaultReturnValue.
			returnValue = ((Boolean)GeneralUtilities.CallClassMethodAndReturn(receiver, clazz, methodName, params)).booleanValue();
			
		}
		catch(java.lang.ClassNotFoundException e)
		{
			Log.w("GeneralUtilities.CallClassMethod", "Class not found! " + e.toString());
		}
		catch(Exception e)
		{
			Log.e("GeneralUtilities.CallClassMethod", "Can't call " + methodName + " for class " + classname + " : " + e.toString());
		}
		return returnValue;
	}

	public static boolean CallStaticClassMethod(String classname, String methodName, Object... params)
	{
		// Method.invoke ignores the null receiver for a static method; for an instance method it
		// throws, and this returns false.
		return GeneralUtilities.CallClassMethod(null, classname, methodName, params);
	}
		
}
