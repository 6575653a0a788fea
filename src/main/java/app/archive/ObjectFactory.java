/*
 * Ignores its argument and returns a new plain Object on each call.
 */
package app.archive;

import java.util.function.Function;

// 通用工厂转换器
public final class ObjectFactory implements Function {

    @Override
    public Object apply(Object t) {
        return new Object();
    }

}
