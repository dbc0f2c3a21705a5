/*
 * Generic factory producing a T, where make may throw the reflection errors of creating an
 * instance.
 */
package kr.co.talrivo.confidencepdflibrary;

public interface DecoderFactory<T> {
    T make() throws IllegalAccessException, InstantiationException;
}
