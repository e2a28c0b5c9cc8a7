package casts

import kotlin.reflect.KClass

/** 값이 이 KClass의 인스턴스인지 확인하고 캐스트. 실패 시 ClassCastException. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.cast(value: Any?): T {
    // isInstance(null) is false, so null also throws.
    if (!isInstance(value)) {
        throw ClassCastException("Value cannot be cast to ${qualifiedName}")
    }
    return value as T
}
