package com.elverel.utils.logging;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Runs a method's body in a structured log scope named by its @StructuredLogging value. The
 * methods that use it are woven by hand and call runWithLogging themselves.
 */
public final class StructuredLoggerAspect {
    private static final StructuredLoggerAspect s_instance = new StructuredLoggerAspect();

    private StructuredLoggerAspect() {
    }

    public static StructuredLoggerAspect aspectOf() {
        return s_instance;
    }

    /**
     * Returns the body's result. Its unchecked exceptions come out unchanged, and a checked one
     * is wrapped in a RuntimeException.
     */
    public Object runWithLogging(ProceedingJoinPoint pjp) {
        StructuredLogger.openScope(scopeName(pjp));
        Throwable failure = null;
        try {
            return pjp.proceed();
        } catch (RuntimeException | Error e) {
            failure = e;
            throw e;
        } catch (Throwable e) {
            failure = e;
            throw new RuntimeException(e);
        } finally {
            StructuredLogger.closeScope(failure);
        }
    }

    private static String scopeName(ProceedingJoinPoint pjp) {
        if (pjp.getSignature() instanceof MethodSignature) {
            Method method = ((MethodSignature) pjp.getSignature()).getMethod();
            StructuredLogging logging = method == null ? null : method.getAnnotation(StructuredLogging.class);
            if (logging != null) {
                return logging.value();
            }
        }
        return pjp.getSignature().toShortString();
    }
}
