/*
 * Stand-in for the Cocos2d-x engine's JavaScript bridge (the engine is not rebuilt; there is no
 * JavaScript VM). evalString keeps each script the app sends to the game, one a line, in the file
 * named by -Dcocos.scripts (default target/cocos-scripts.txt) and prints it. callStaticMethod does
 * what the engine does with the game's jsb.reflection.callStaticMethod: on the GL thread, the
 * static method is found by class, name and JNI signature, the arguments are converted to the
 * signature's types, and the result is returned.
 */
package org.cocos2dx.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        keep("evalString " + script);
    }

    static synchronized void keep(String line) {
        System.out.println(line);
        File file = new File(System.getProperty("cocos.scripts", "target/cocos-scripts.txt"));
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(line.replace('\n', ' ') + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * className as the game gives it ("org/cocos2dx/javascript/AppActivity"), signature in JNI
     * form ("(Ljava/lang/String;I)Z"); numbers and booleans may also come as their text.
     */
    public static Object callStaticMethod(final String className, final String methodName, final String signature,
                                          final Object... args) throws Exception {
        Callable<Object> call = () -> {
            List<Class<?>> types = parameterTypes(signature);
            Class<?> cls = Class.forName(className.replace('/', '.'));
            Method method = null;
            for (Class<?> c = cls; method == null && c != null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(methodName, types.toArray(new Class<?>[0]));
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(className + "." + methodName + signature);
            }
            Object[] values = new Object[types.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(types.get(i), i < args.length ? args[i] : null);
            }
            method.setAccessible(true);
            return method.invoke(null, values);
        };
        Object result;
        try {
            result = Thread.currentThread() == Cocos2dxHelper.sGLThread
                    ? call.call() : Cocos2dxHelper.GL_THREAD.submit(call).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            throw cause instanceof Exception ? (Exception) cause : e;
        }
        System.out.println("callStaticMethod " + className + "." + methodName + signature + " = " + result);
        return result;
    }

    private static List<Class<?>> parameterTypes(String signature) throws ClassNotFoundException {
        List<Class<?>> types = new ArrayList<>();
        int i = signature.indexOf('(') + 1;
        while (signature.charAt(i) != ')') {
            char c = signature.charAt(i++);
            switch (c) {
                case 'I': types.add(int.class); break;
                case 'F': types.add(float.class); break;
                case 'Z': types.add(boolean.class); break;
                case 'J': types.add(long.class); break;
                case 'D': types.add(double.class); break;
                case 'L':
                    int end = signature.indexOf(';', i);
                    types.add(Class.forName(signature.substring(i, end).replace('/', '.')));
                    i = end + 1;
                    break;
                default: throw new IllegalArgumentException("unsupported signature " + signature);
            }
        }
        return types;
    }

    private static Object convert(Class<?> type, Object arg) {
        if (arg == null || !type.isPrimitive()) {
            return arg;
        }
        if (type == boolean.class) {
            return arg instanceof Boolean ? arg : Boolean.valueOf(String.valueOf(arg));
        }
        Number n = arg instanceof Number ? (Number) arg : Double.valueOf(String.valueOf(arg));
        if (type == int.class) return n.intValue();
        if (type == float.class) return n.floatValue();
        if (type == long.class) return n.longValue();
        return n.doubleValue();
    }
}
