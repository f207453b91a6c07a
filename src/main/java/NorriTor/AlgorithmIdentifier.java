/*
 * Holds an algorithm number, a parameter and a flag that setAlgorithm sets together; setAlgorithm
 * leaves algorithmType untouched.
 */
package NorriTor;

/**
 * An algorithm identifier, kept as the numbers it is set with.
 */
class AlgorithmIdentifier {
    int algorithm;
    int parameter;
    boolean flag;
    int algorithmType;

    void setAlgorithm(int algorithm, int parameter, boolean flag) {
        this.algorithm = algorithm;
        this.parameter = parameter;
        this.flag = flag;
    }
}
