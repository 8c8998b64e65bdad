// Stand-in for android.arch.lifecycle (not served): a lifecycle that only keeps its state.
package android.arch.lifecycle;

public class LifecycleRegistry extends Lifecycle {

    private State mState = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner provider) {
    }

    public void markState(State state) {
        mState = state;
    }

    public void handleLifecycleEvent(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                mState = State.CREATED;
                break;
            case ON_START:
            case ON_PAUSE:
                mState = State.STARTED;
                break;
            case ON_RESUME:
                mState = State.RESUMED;
                break;
            case ON_DESTROY:
                mState = State.DESTROYED;
                break;
            // ON_ANY keeps the state here; the library's registry throws IllegalArgumentException
            // for it.
            default:
                break;
        }
    }

    @Override
    public State getCurrentState() {
        return mState;
    }
}
