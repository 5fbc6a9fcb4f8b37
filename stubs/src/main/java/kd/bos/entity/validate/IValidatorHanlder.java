// Stand-in for the host platform: a property that tells whether a value is empty.
package kd.bos.entity.validate;

public interface IValidatorHanlder {
    ValueComparator getValueComparator();

    interface ValueComparator {
        boolean compareValue(Object value);
    }
}
