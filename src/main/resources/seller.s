# a person selling through the purchase panel (town)
function init
    self.initSprite "/npc/man.png" "/npc/man.sprite"
    self.setName "货郎"
    self.setAlive true

function touchScript
    self.toDialogue 0 0 "我这里有好东西，看看吧。"
    main.sellNpc
    main.setGameState 14
    map.setState 3
