/*
 * Base checked exception for this layer, plus static helpers that turn library LeapExceptions into
 * typed subclasses. Both translate overloads go through internalTranslate, which maps exactly one
 * domain and code pair to ConnectionException and returns null for anything else.
 */
package com.nordenia.stencil.lib.core.director;

import com.nordenia.leaplibrary.commons.error.LeapException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class StencilException extends Exception {
    
    private static final long serialVersionUID = -981047007461088944L;

 
    public StencilException() {
        super();
    }

    public StencilException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public StencilException(String detailMessage) {
        super(detailMessage);
    }

    public StencilException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Throws the mapped exception when one exists and returns normally for every unmapped error,
     * so callers must handle that case themselves.
     */
    public static void translate(LeapException leapException) throws StencilException {
        StencilException e = internalTranslate(leapException);
        if (e != null) {
            throw e;
        }
    }
    
    public static StencilException translate(LeapException leapException, Class<? extends StencilException> defaultException) {
        StencilException result = internalTranslate(leapException);
        
        if (result == null) {
            try {
                // The default class needs a public Throwable constructor, as DirectorException
                // has; ConnectionException and LFDKException lack one. Any reflection failure
                // leaves the result null.
                Constructor<? extends StencilException> constructor = defaultException.getConstructor(Throwable.class);
                result = constructor.newInstance(leapException);
            } catch (SecurityException e1) {
            } catch (NoSuchMethodException e1) {
            } catch (IllegalArgumentException e) {
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        
        return result;
    }
    
    /**
     * Matching is exact on both the domain string and the numeric code.
     */
    private static StencilException internalTranslate(LeapException leapException) {
        StencilException result = null;
        String domain = leapException.domain;
        int code = leapException.code;
        
        if ("LeapMobileLibrary".equals(domain)) {
            if (318 == code) {
                result = new ConnectionException();
            }
        }
        return result;
    }

}
