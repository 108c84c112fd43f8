package com.ap4.mm.utils;

/**
 * Interface que define os métodos de indicação de acerto ou erro na resposta a um pedido HTTP
 */
public interface HTTPCallbackInterface {

    /**
     * Método chamado após a resposta do servidor ter sido obtido sem erros
     * @param response  Resposta do servidor
     */
    void successCallback(String response);

    /**
     * Método chamado quando a resposta do servidor foi obtida com erros
     * @param error Código do erro ocorrido
     */
    void errorCallback(int error);
}
