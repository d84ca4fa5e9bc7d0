// Stand-in for AndLinker's AndLinkerBinder (obfuscated a_2; a_3.a() = Factory.newBinder,
// a(object) = registerObject). The binder a service hands out answers, in process, calls on the
// @b_2 interfaces of the objects registered with it: a CALL transaction carries the interface name,
// the method name and the arguments (writeString, writeString, writeArray); the reply carries
// writeNoException and the result (writeValue), or the failure as an exception.
package com.codezjx.andlinker;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.codezjx.andlinker.a.b_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class a_2 extends Binder {
    public static final int CALL = IBinder.FIRST_CALL_TRANSACTION;
    private final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

    public static class a_3 {
        public static a_2 a() {
            return new a_2();
        }
    }

    public void a(Object remoteObject) {
        for (Class<?> type = remoteObject.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> face : type.getInterfaces()) {
                if (face.isAnnotationPresent(b_2.class)) {
                    objects.put(face, remoteObject);
                }
            }
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != CALL) {
            return super.onTransact(code, data, reply, flags);
        }
        String interfaceName = data.readString();
        String methodName = data.readString();
        Object[] args = data.readArray(getClass().getClassLoader());
        int argCount = args == null ? 0 : args.length;
        try {
            for (Map.Entry<Class<?>, Object> entry : objects.entrySet()) {
                if (!entry.getKey().getName().equals(interfaceName)) {
                    continue;
                }
                for (Method method : entry.getKey().getMethods()) {
                    if (method.getName().equals(methodName) && method.getParameterTypes().length == argCount) {
                        Object result = method.invoke(entry.getValue(), args);
                        reply.writeNoException();
                        reply.writeValue(result);
                        return true;
                    }
                }
            }
            reply.writeException(new IllegalArgumentException("no remote method " + interfaceName + "." + methodName));
        } catch (InvocationTargetException e) {
            reply.writeException(new IllegalStateException(String.valueOf(e.getCause())));
        } catch (IllegalAccessException | IllegalArgumentException e) {
            reply.writeException(new IllegalArgumentException(String.valueOf(e)));
        }
        return true;
    }
}
