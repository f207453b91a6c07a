package NorriTor;

/**
 * Marks a store of temp tables (tables named "x#Temp" in the temp database).
 */
public interface TempTableStore {
}
