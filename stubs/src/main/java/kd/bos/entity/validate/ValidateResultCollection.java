// Stand-in for the platform's collection of validation results.
package kd.bos.entity.validate;

public class ValidateResultCollection {
}
