/*
 * Contract for computing one number from a variable-length list of inputs.
 */
package teldera.util.formula;

/**
 * 计算公式接口，定义了应用数值的方法
 */
public interface IFormula {
    double accept(double...values);

    int expectInputSize();
}
