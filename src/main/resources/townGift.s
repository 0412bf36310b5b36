# script tile (town): gives money, an item and equipment, once
function main
    got = data.getBoxLabel 1
    if got goto done
    main.getMoney 1000
    main.getProp 1
    main.getEquip 2
    data.setBoxLabel 1 true
    main.toDialogue 0 0 "捡到了1000两银子、小还丹和铁剑。"
:done
    map.setState 3
