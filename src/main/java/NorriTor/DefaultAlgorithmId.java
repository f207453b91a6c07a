/*
 * Algorithm identifier whose constructor presets algorithm 26 and algorithm type 3.
 */
package NorriTor;

class DefaultAlgorithmId extends AlgorithmIdentifier {
    public DefaultAlgorithmId() {
        super.setAlgorithm(26, 1, false);
        this.algorithmType = 3;
    }
}
