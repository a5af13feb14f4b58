/*
 * Static reflection helpers that locate fields by type or name, make them accessible, and read,
 * write or copy their values. The type-based lookups scan only a class's own declared fields and
 * need exactly one match. The name-based lookup walks up the superclass chain. Several readers
 * turn failures into null, while others wrap them in CustomException or ReflectionException. In
 * each catch-all, ThreadDeath is rethrown unchanged so that stopping a thread is not absorbed.
 */
package com.networkbench.agent.impl.util;

import com.networkbench.agent.impl.socket.reflect.ReflectionException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helper class
 */
public final class ReflectionUtils {
  /**
   * A null field is passed to ErrorReportingHelper and yields null without throwing. Access
   * failures are wrapped in CustomException. The result is an unchecked cast to F, so a type
   * mismatch shows up as ClassCastException at the caller's assignment.
   */
  public static <C, F> F getValueOfField(Field field, C objWithField)
          throws CustomException {
    Object fieldValue;
    if (field == null) {
      ErrorReportingHelper.reportException(field);
      return null;
    } else {
      field.setAccessible(true);
    }

    if (field != null) {
      try {
        fieldValue = field.get(objWithField);
      }
      catch (ThreadDeath t) {
        throw t;
      }
      catch (Throwable t) {
        throw new CustomException("Unable to get value of field", t);
      }
    } else {
      fieldValue = null;
    }

    return (F) fieldValue;
  }

  /**
   * A null field is reported and the call returns without setting anything. Failures from
   * Field.set, such as a wrong object type or a bad value type, are wrapped in CustomException.
   */
  public static <C, T> void setValueOfField(Field field, C objWithField,
                                            T newValue) throws CustomException {
    if (field == null) {
      ErrorReportingHelper.reportException(field);
      return;
    } else {
      field.setAccessible(true);
    }

    try {
      field.set(objWithField, newValue);
    } catch (ThreadDeath t) {
      throw t;
    } catch (Throwable t) {
      throw new CustomException("Unable to set field", t);
    }
  }

  /**
   * Matches declared fields whose type is fieldClass or a subtype. Inherited fields are not
   * searched. A second match throws rather than picking one. For example, passing Object.class
   * fails on any class with two reference-typed fields.
   */
  public static Field getFieldFromClass(Class<?> inClass, Class<?> fieldClass)
          throws CustomException {
    Field outField = null;

    Field[] fields = inClass.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (!fieldClass.isAssignableFrom(fields[i].getType())) {
        continue;
      }

      if (outField == null) {
        outField = fields[i];
      } else {
        // prevent ambiguity
        throw new CustomException("Field is ambiguous: "
                + outField.getName() + ", " + fields[i].getName());
      }
    }

    if (outField == null) {
      ErrorReportingHelper.reportException(outField);
      throw new CustomException("Could not find field matching type: "
              + fieldClass.getName());
    }

    outField.setAccessible(true);

    return outField;
  }

  /**
   * Same search as the overload above, but it throws ReflectionException. When nothing matches and
   * isMust is false, it returns null instead of throwing.
   */
  public static Field getFieldFromClass(Class inClass, Class fieldClass, boolean isMust)
          throws ReflectionException {
    Field outField = null;

    Field[] fields = inClass.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (!fieldClass.isAssignableFrom(fields[i].getType())) {
        continue;
      }

      if (outField == null) {
        outField = fields[i];
      } else {
        // prevent ambiguity
        throw new ReflectionException("Field is ambiguous: "
                + outField.getName() + ", " + fields[i].getName());
      }
    }

    if (outField != null) {
      outField.setAccessible(true);
    } else {
      if (isMust)
        throw new ReflectionException("Could not find field matching type: "
                + fieldClass.getName());
    }


    return outField;
  }

  /**
   * Returns null for a null field or object and for any read failure except ThreadDeath, so
   * callers cannot tell a failure from a stored null.
   */
  public static Object getFieldFromObject(Field field, Object objWithField) {
    Object fieldValue = null;
    if (field == null || objWithField == null) {
      return fieldValue;
    }

    field.setAccessible(true);

    try {
      fieldValue = field.get(objWithField);
    }
    catch (ThreadDeath t) {
      throw t;
    }
    catch (Throwable t) {
    }
    return fieldValue;
  }

  /**
   * getFields returns public fields, inherited ones included, not private ones. Access exceptions
   * propagate to the caller.
   */
  public static void copyAllFields(Class<?> clazz, Object fromObj, Object toObj)
          throws IllegalArgumentException, IllegalAccessException {

    Field[] fields = clazz.getFields();
    for (int i = 0; i < fields.length; i++) {
      fields[i].setAccessible(true);
      fields[i].set(toObj, fields[i].get(fromObj));
    }

  }

  /**
   * @param field
   *            the object to make accessible
   * @param fields
   *            a list of additional objects to be made accessible
   */
  public static void setAccessible(AccessibleObject field,
                                   AccessibleObject[] fields) {
    // The null check on field comes after the report call, and a null or empty array is skipped
    // before delegating.
    ErrorReportingHelper.reportException(field);
    if (field != null) {
      field.setAccessible(true);
    }

    if (fields != null && fields.length > 0) {
      setAccessible(fields);
    }

  }

  /**
   * Will make each non-null object in the array accessible. Nulls will just be
   * skipped.
   */
  public static void setAccessible(AccessibleObject[] fields) {
    // Elements are null-checked, but the array itself is not: a null array throws
    // NullPointerException when its length is read.
    ErrorReportingHelper.reportException(fields);
    for (int i = 0; i < fields.length; i++) {
      AccessibleObject field = fields[i];
      ErrorReportingHelper.reportException(field);
      if (field != null) {
        field.setAccessible(true);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T getFieldObject(Object obj, String name)
          throws Exception {
    // The lookup starts at the runtime class of obj, so obj must not be null. The value comes back
    // as an unchecked cast to T.
    Field field = getField(obj.getClass(), name);
    if (field == null) {
      return null;
    }
    field.setAccessible(true);
    return (T) field.get(obj);
  }

  /**
   * Recurses through superclasses until one declares the name. When none does, the
   * NoSuchFieldException from the topmost class is rethrown.
   */
  private static Field getField(Class<?> cls, String name)
          throws Exception {
    try {
      return cls.getDeclaredField(name);
    } catch (NoSuchFieldException e) {
      Class<?> superClass = cls.getSuperclass();
      if (superClass == null) {
        throw e;
      }
      return getField(superClass, name);
    }
  }

  /**
   * Calls a public no-argument method with the Class object as the receiver, which only fits
   * static methods. Any failure, including a non-String result, returns null.
   */
  public static String getMethodValue(String clsName, String methodName) {
    String clsPath = "";
    try {
      Class<?> clazz = Class.forName(clsName);
      Method method = clazz.getMethod(methodName);
      clsPath = (String) method.invoke(clazz);
    } catch (Throwable e) {
      clsPath = null;
    }
    return clsPath;
  }

  /**
   * Reads a public field with the Class object as the receiver, which only works for static
   * fields. Any failure returns null.
   */
  public static String getStaticFieldValue(String clsName, String fileName) {
    String stringValue = "";
    try {
      Class<?> clazz = Class.forName(clsName);
      Field field = clazz.getField(fileName);
      stringValue = (String) field.get(clazz);
    } catch (Throwable e) {
      stringValue = null;
    }
    return stringValue;
  }
}
