/*
 * Holds an immutable pair of a non-null string key and a non-null AnyValue, rejecting nulls at
 * construction and deriving equality, hashing and a readable string from both fields.
 */
package io.opentelemetry.extension.incubator.logs;

final class AutoValue_KeyAnyValueImpl extends KeyAnyValueImpl {

    private final String key;

    private final AnyValue<?> anyValue;

    AutoValue_KeyAnyValueImpl(
            String key,
            AnyValue<?> anyValue) {
        // Rejecting nulls here lets equals and hashCode call methods on both fields without null
        // checks.
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        this.key = key;
        if (anyValue == null) {
            throw new NullPointerException("Null anyValue");
        }
        this.anyValue = anyValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public AnyValue<?> getAnyValue() {
        return anyValue;
    }

    @Override
    public String toString() {
        return "KeyAnyValueImpl{"
                + "key=" + getKey() + ", "
                + "anyValue=" + getAnyValue()
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any KeyAnyValueImpl instance with an equal key and value counts as equal, whatever its
        // concrete class.
        if (o instanceof KeyAnyValueImpl) {
            KeyAnyValueImpl that = (KeyAnyValueImpl) o;
            return (this.getKey().equals(that.getKey()))
                    && (this.getAnyValue().equals(that.getAnyValue()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Fields are mixed in order, multiplying by 1000003 then XOR-ing each hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.getKey().hashCode();
        h$ *= 1000003;
        h$ ^= this.getAnyValue().hashCode();
        return h$;
    }

}
