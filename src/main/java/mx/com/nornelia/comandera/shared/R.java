package mx.com.nornelia.comandera.shared;

public final class R {

    private R(){}

}
