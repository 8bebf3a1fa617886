package kd.bos.entity.cache;

/**
 * Stand-in for the platform's app cache: a key/value map of one app.
 */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
