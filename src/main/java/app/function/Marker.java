package app.function;

/**
 * 标记接口
 *
 */
public interface Marker
{
}
