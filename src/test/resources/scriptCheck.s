# test script (ScriptRunTest): a result read back, jumps on it, skipped commands, waiting for a dialogue;
# `other` has its own :three, which main's jump must not reach
function main
    data.setMainLabel 50 3
    n = data.getMainLabel 50
    if n != 3 goto wrong
    if n == 3 goto three
:wrong
    data.setMainLabel 51 -1
    return
:three
    nobody.anything 1
    main.noSuchCommand 2
    m = n + 4
    data.setMainLabel 51 m
    main.toDialogue 0 0 "等一下"
    data.setMainLabel 52 1

function other
:three
    data.setMainLabel 52 -1
