package app.tasks;

// 接口用于监听Task的结果 回调接口
@SuppressWarnings("unused")
public interface Listener<TResult> {
}
