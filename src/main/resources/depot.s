# depot keeper (town): put in and take out money and items
function init
    self.initSprite "/npc/man.png" "/npc/man.sprite"
    self.setName "掌柜"
    self.setAlive true

function touchScript
    main.toSelectDialogue 0 0 "存取金钱\u0007存取物品\u0007离开" "要存放什么？"
    s = main.getSelect
    if s == 2 goto bye
    mode = s + 1
    main.depotType mode
    main.setGameState 11
:bye
    map.setState 3
