package iaik.cms;

/**
 * A stream cipher engine for authenticated encryption.
 */
public interface InputStreamAuthCipherEngine extends InputStreamCipherEngine, MacAADEngine {
}
