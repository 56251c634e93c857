// Stand-in for JDA's RestAction: a request to Discord, made only when queue() is called.
package net.dv8tion.jda.api.requests;

public class RestAction<T> {
    private final Runnable request;

    public RestAction(Runnable request) { this.request = request; }

    public void queue() { request.run(); }
}
