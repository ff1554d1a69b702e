// Page side of the push SDK's web interface: posts an event and its parameters, as JSON, to the
// FingerHandler bridge (BelnoVexWebInterface). Example:
// FingerWebInterface.postMessage('getDeviceTag', {fnc: 'onDeviceTag'});
window.FingerWebInterface = {
    postMessage: function (event, param) {
        FingerHandler.postMessage(JSON.stringify({
            FingerHandlerEventKey: event,
            FingerHandlerParamKey: param || {}
        }));
    }
};
