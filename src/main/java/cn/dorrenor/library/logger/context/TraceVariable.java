package cn.dorrenor.library.logger.context;

interface TraceVariable {

    /**
     * 初始化上下文
     */
    void initializeContext();

    /**
     * 关闭上下文
     */
    void shutdownContext();

    /**
     * 装载跟踪对象
     *
     * @param tracing 跟踪对象封装对象
     */
    void set(Tracing tracing);

    /**
     * 获取上下文跟踪变量
     *
     * @return 跟踪变量
     */
    Tracing get();

}
