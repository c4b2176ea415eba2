package iaik.cms;

/**
 * A byte array cipher engine for authenticated encryption.
 */
public interface ByteArrayAuthCipherEngine extends ByteArrayCipherEngine, MacAADEngine {
}
