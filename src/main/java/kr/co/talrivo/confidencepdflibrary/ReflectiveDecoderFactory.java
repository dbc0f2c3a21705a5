package kr.co.talrivo.confidencepdflibrary;

import android.support.annotation.NonNull;

/**
 * A {@link kr.co.talrivo.confidencepdflibrary.DecoderFactory} that instantiates decoder classes using the default, no-arg
 * constructor.
 */
class ReflectiveDecoderFactory<T> implements DecoderFactory<T> {

    private Class<? extends T> decoderClass;

    public ReflectiveDecoderFactory(@NonNull Class<? extends T> decoderClass) {
        this.decoderClass = decoderClass;
    }

    /**
     * Each call builds a new decoder; the class needs an accessible no-arg constructor, or
     * newInstance throws.
     */
    @Override
    public T make() throws IllegalAccessException, InstantiationException {
        return decoderClass.newInstance();
    }

}
